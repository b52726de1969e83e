/*
 * Returns the signed-in Google Play Games player to AIR as an object with name and ID properties,
 * or null when no player is available or building the object throws.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.Extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public class AirGooglePlayGamesGetActivePlayerName implements FREFunction 
{
	

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		// Ensures the shared helper exists before its API client is read on the next line.
		Extension.context.createHelperIfNeeded(context.getActivity());
		
		Player player = Games.Players.getCurrentPlayer(Extension.context.getGoogleApiClient());
		
		FREObject player_object = null;
		
		try
		{
			if (player != null)
			{
				player_object =  FREObject.newObject("Object", null);
				player_object.setProperty("name",FREObject.newObject(player.getDisplayName()));
				player_object.setProperty("ID",FREObject.newObject(player.getPlayerId()));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return player_object;
	}

}
