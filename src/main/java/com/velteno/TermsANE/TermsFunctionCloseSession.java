/*
 * Lets ActionScript close the current terms session; the close runs on the UI thread, and errors,
 * including a failed wrapper creation, are only logged.
 */
package com.velteno.TermsANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TermsFunctionCloseSession implements FREFunction
{
	public static final String LOG_TAG = TermsFunctionCloseSession.class.getSimpleName();
	public static final String KEY = "closeTermsSession";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		try {
			Log.i(LOG_TAG, "Invoked " + KEY);

			TermsContext termsContext = (TermsContext)context;
			TermsWrapper wrapper = termsContext.getTermsWrapper();
			wrapper.closeTermsSessionOnUIThread();
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "Failed to close Terms session: " + e);
		}

		// Always returns null, so ActionScript gets no success or failure signal.
		return null;
	}
}
