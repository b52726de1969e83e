/*
 * Answers ActionScript with whether the current session needs the GAPP advisory.
 */
package com.velteno.TermsANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TermsFunctionIsGAPPAdvisoryRequired implements FREFunction
{
	public static final String LOG_TAG = TermsFunctionIsGAPPAdvisoryRequired.class.getSimpleName();
	public static final String KEY = "isGAPPAdvisoryRequired";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		FREObject result = null;

		try {
			Log.i(LOG_TAG, "Invoked " + KEY);

			TermsContext termsContext = (TermsContext)context;
			TermsWrapper wrapper = termsContext.getTermsWrapper();
			// Before a session exists the wrapper reports false, so ActionScript sees false rather
			// than an error; result stays null only when something throws.
			boolean required = wrapper.isGAPPAdvisoryRequired();
			
			result = FREObject.newObject(required);
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "Exception occured: " + e);
		}

		return result;
	}
}
