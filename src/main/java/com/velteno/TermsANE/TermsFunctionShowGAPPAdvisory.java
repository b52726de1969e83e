/*
 * Asks the wrapper to start the GAPP advisory activity on the UI thread and returns null to
 * ActionScript.
 */
package com.velteno.TermsANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TermsFunctionShowGAPPAdvisory implements FREFunction
{
	public static final String LOG_TAG = TermsFunctionShowGAPPAdvisory.class.getSimpleName();
	public static final String KEY = "showGAPPAdvisory";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		try {
			Log.i(LOG_TAG, "Invoked " + KEY);

			TermsContext termsContext = (TermsContext)context;
			TermsWrapper wrapper = termsContext.getTermsWrapper();
			// Nothing appears unless a session was initialised and it supplies an intent; those
			// failures show up only in the wrapper's log.
			wrapper.showGAPPAdvisoryOnUIThread();
		}
		catch(Exception e) {
			Log.d(LOG_TAG, "Failed to display GAPP advisory: " + e);
		}

		return null;
	}
}
