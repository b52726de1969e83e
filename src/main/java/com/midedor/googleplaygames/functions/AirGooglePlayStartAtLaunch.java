/*
 * Logs its own name, reads a boolean flag from the first argument and calls initUDID on the shared
 * context. SignInActivity is started only when the flag is true, and the flag is passed along as
 * an extra.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.Extension;
import air.com.luyt.TestFacebookAndroid.ExtensionContext;
import air.com.luyt.TestFacebookAndroid.SignInActivity;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirGooglePlayStartAtLaunch implements FREFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		

		ExtensionContext.logEvent("AirGooglePlayStartAtLaunch");
		// getAsBool returns a primitive, which autoboxes into this Boolean; the if below unboxes
		// it again.
		Boolean shouldStartSignInFlow = false;

		try {
			shouldStartSignInFlow = args[0].getAsBool();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Extension.context.initUDID();
		if (shouldStartSignInFlow) {
			Intent intent = new Intent(context.getActivity().getApplicationContext(), SignInActivity.class);
			// The value under the key shouldStartSignInFlow is always true here, since this branch
			// runs only when the flag is set.
			intent.putExtra("shouldStartSignInFlow", shouldStartSignInFlow);
			context.getActivity().startActivity(intent);
		}
		
		
		return null;
	}
}
