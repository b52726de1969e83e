/*
 * Asks the wrapper to start the terms dialog activity on the UI thread and returns null to
 * ActionScript.
 */
package com.velteno.TermsANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TermsFunctionShowUI implements FREFunction
{
	public static final String LOG_TAG = TermsFunctionShowUI.class.getSimpleName();
	public static final String KEY = "showTermsUI";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		try {
			Log.i(LOG_TAG, "Invoked " + KEY);

			TermsContext termsContext = (TermsContext)context;
			TermsWrapper wrapper = termsContext.getTermsWrapper();
			// When called off the UI thread this returns before the activity starts, because the
			// work is posted there.
			wrapper.showTermsUIOnUIThread();
		}
		catch(Exception e) {
			Log.d(LOG_TAG, "Failed to display Terms UI: " + e);
		}

		return null;
	}
}
