/*
 * Bridges AIR and Android for the Google Play Games extension. The constructor registers this
 * context with the AIR activity wrapper for activity results and state changes, and dispose
 * removes both listeners. getFunctions maps ActionScript-callable names to function objects.
 * onActivityResult routes the sign-in intent's outcome to AirGooglePlayGamesSignIn. The public
 * static client, player and account fields can be read and written by other classes in the
 * extension.
 */
package com.fenraren.ane.googlegame;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.fenraren.ane.googlegame.playgame.AirGooglePlayGamesGetActivePlayerName;
import com.fenraren.ane.googlegame.playgame.AirGooglePlayGamesIsLogin;
import com.fenraren.ane.googlegame.playgame.AirGooglePlayGamesReportAchievement;
import com.fenraren.ane.googlegame.playgame.AirGooglePlayGamesReportScore;
import com.fenraren.ane.googlegame.playgame.AirGooglePlayGamesShowAchievements;
import com.fenraren.ane.googlegame.playgame.AirGooglePlayGamesShowLeaderboard;
import com.fenraren.ane.googlegame.playgame.AirGooglePlayGamesSignIn;
import com.fenraren.ane.googlegame.playgame.AirGooglePlayGamesSignOut;
import com.fenraren.ane.googlegame.tools.GetAppNameFunction;
import com.fenraren.ane.googlegame.tools.GetBuildModel;
import com.fenraren.ane.googlegame.tools.GetCPUNumber;
import com.fenraren.ane.googlegame.tools.GetCurrentNetWorkTypeFunction;
import com.fenraren.ane.googlegame.tools.GetDeviceID;
import com.fenraren.ane.googlegame.tools.GetIDFA;
import com.fenraren.ane.googlegame.tools.GetMacAddressFunction;
import com.fenraren.ane.googlegame.tools.GetVersionNameFunction;
import com.fenraren.ane.googlegame.tools.ShowMessageBox;
import com.fenraren.ane.googlegame.tools.StartDeviceID;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Player;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext
	implements ActivityResultCallback, StateChangeCallback
	
{
    /**
     * Set once in the constructor; dispose relies on it to unregister the same listeners.
     */
    private AndroidActivityWrapper aaw = null;

	public static GoogleSignInClient googleSignInClient;
	public static Player player;
	public static GoogleSignInAccount googleSignInAccount;
	
	/**
	 *Context Constructor.
	 * 
	 **/
	public ExtensionContext()
	{
		this.aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		// Without this registration onActivityResult would never receive the sign-in intent's
		// result.
		this.aaw.addActivityResultListener(this);
		this.aaw.addActivityStateChangeListner(this);
	}

	@Override
	public void dispose() 
	{
		this.aaw.removeActivityResultListener(this);
		this.aaw.removeActivityStateChangeListner(this);
		// Clears Extension's static reference so it no longer points at this disposed context.
		Extension.context = null;	
	}

	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		// A fresh map and fresh function instances are built on every call. Keys must match
		// exactly the names the ActionScript side passes, including the spelling of
		// "reportAchievemnt".
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		functionMap.put ("signIn",  			new AirGooglePlayGamesSignIn());
		functionMap.put ("signOut",  			new AirGooglePlayGamesSignOut());
		functionMap.put ("reportAchievemnt",	new AirGooglePlayGamesReportAchievement());
		functionMap.put ("reportScore",  		new AirGooglePlayGamesReportScore());
		functionMap.put ("showStandardAchievements",	new AirGooglePlayGamesShowAchievements());
		functionMap.put ("getActivePlayerName",		new AirGooglePlayGamesGetActivePlayerName());
		functionMap.put ("showStandardLeaderboard",		new AirGooglePlayGamesShowLeaderboard());
		functionMap.put ("isLogin",				 		new AirGooglePlayGamesIsLogin());
		functionMap.put ("GetIDFA",				 		new GetIDFA());
		functionMap.put ("getAppName",				 	new GetAppNameFunction());
		functionMap.put ("getNetWorkType",				 	new GetCurrentNetWorkTypeFunction());
		functionMap.put ("getMacAddress",				 	new GetMacAddressFunction());
		functionMap.put ("showMessageBox",				 	new ShowMessageBox ());
		functionMap.put("getCPUNumber", new GetCPUNumber());
		functionMap.put("getBuildModel", new GetBuildModel());
		functionMap.put("versionName", new GetVersionNameFunction());
		functionMap.put("getDeviceID", new GetDeviceID());
		functionMap.put("startDeviceID", new StartDeviceID());

		
		return functionMap;
	}
	
	/**
	 * Dispatch an event with the default "OK" message.
	 * @param code - Event code.
	 **/
	public void dispatchEvent (String code)
	{
		// Same effect as dispatchEvent(code, null), since the two-argument form replaces a null
		// extra with "OK".
		dispatchEvent (code, "OK");
	}
	
	/**
	 *Helper to log for the logcat with a  given String
	 * @param str  The string to log.
	 **/
	public static void logEvent (String str)
	{
		Log.i("[AirGooglePlayGames]",str);
	}
	
	/**
	 * Dispatch an event.
	 * @param code - Event code.
	 * @param extra - Message.
	 **/
	public void dispatchEvent (String code, String extra)
	{
		// Only the code is written to logcat, not the extra message.
		logEvent (code);
		// Defaulting here means listeners always get a message string, for example
		// dispatchEvent("X", null) dispatches "X" with "OK".
		if (extra == null)
			extra = "OK";
		dispatchStatusEventAsync (code, extra);
	}

	/*********************************************************************************************
     * ACTIVITY LISTENER
     *********************************************************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Logged for every activity result, including results whose request code is not the
        // sign-in one.
        Log.d(AirGooglePlayGamesSignIn.TAG,""+resultCode);
		// Result of the Google sign-in intent
		if (requestCode == AirGooglePlayGamesSignIn.RC_SIGN_IN) {
            Log.d(AirGooglePlayGamesSignIn.TAG, "onActivityResult");
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            // A null result and an unsuccessful one are treated the same way, both ending in
            // onDisconnected.
            if (result != null && result.isSuccess()) {
                AirGooglePlayGamesSignIn.onConnected(this,result.getSignInAccount());
            } else {
                // The number logged is the activity resultCode, not the status code held in the
                // sign-in result.
                Log.d(AirGooglePlayGamesSignIn.TAG, "GoogleSignInResult error status code: " + resultCode);
                AirGooglePlayGamesSignIn.onDisconnected();
            }
		}
	}

	/**
	 * Required by StateChangeCallback; activity state changes are received but not acted on.
	 */
	@Override
	public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) {	
	}

	/**
	 * Required by StateChangeCallback; configuration changes are ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration arg0) {
		
	}
}
