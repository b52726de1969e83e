/*
 * Returns an ActionScript Boolean that is true only while ExtensionContext.player is set, which
 * sign-in does after fetching the player and sign-out clears.
 */
package com.fenraren.ane.googlegame.playgame;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.fenraren.ane.googlegame.ExtensionContext;

public class AirGooglePlayGamesIsLogin implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        FREObject result = null;
        try {
            result = FREObject.newObject(ExtensionContext.player != null);
        }
        catch (FREWrongThreadException e) {
            // Called off the runtime thread, the result stays null.
            e.printStackTrace();
        }

        return result;
    }
}
