/*
 * Starts SignInActivity from the calling activity with no extras, so shouldStartSignInFlow is not
 * set on this path.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.SignInActivity;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirGooglePlayGamesSignInFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		// The intent is built on the application context but launched through the activity, so no
		// new-task flag is needed.
		Intent intent = new Intent(context.getActivity().getApplicationContext() , SignInActivity.class);
		context.getActivity().startActivity(intent);
		return null;
	}
}
