/*
 * Reports the extension as supported by returning true to ActionScript without touching the
 * wrapper or session.
 */
package com.velteno.TermsANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class TermsFunctionIsSupported implements FREFunction
{
	public static final String LOG_TAG = TermsFunctionIsSupported.class.getSimpleName();
	public static final String KEY = "isSupported";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		FREObject isSupported = null;

		try{
			Log.i(LOG_TAG, "Invoked " + KEY);
			isSupported = FREObject.newObject(true);
		}
		catch(FREWrongThreadException e) {
			Log.e(LOG_TAG, "Failed create new boolean for supported check: " + e);
		}

		// Null only if the boolean could not be created on the calling thread.
		return isSupported;
	}
}
