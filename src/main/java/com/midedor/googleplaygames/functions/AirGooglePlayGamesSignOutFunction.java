/*
 * Signs the player out through the shared extension context. It first calls createHelperIfNeeded
 * with the calling activity, as the other Play Games functions here do before using it.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.Extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirGooglePlayGamesSignOutFunction implements FREFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		Extension.context.createHelperIfNeeded(context.getActivity());
		Extension.context.signOut();
		return null;
	}

}
