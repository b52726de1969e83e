/*
 * Exposes the signed-in player's display name and player ID to ActionScript as a generic Object,
 * read from the Player that sign-in caches in ExtensionContext.player.
 */
package com.fenraren.ane.googlegame.playgame;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fenraren.ane.googlegame.ExtensionContext;

public class AirGooglePlayGamesGetActivePlayerName implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        FREObject result = null;
        // Without a cached player, or if building the object throws, the caller receives null.
        if(ExtensionContext.player != null) {
            try
            {
                result = FREObject.newObject("Object",null);
                result.setProperty("name",FREObject.newObject(ExtensionContext.player.getDisplayName()));
                result.setProperty("ID",FREObject.newObject(ExtensionContext.player.getPlayerId()));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        return result;
    }
}
