/*
 * Returns the privacy policy address to ActionScript, taken from the data URI of the session's
 * privacy policy intent.
 */
package com.velteno.TermsANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TermsFunctionUrlForPrivacyPolicy implements FREFunction
{
	public static final String LOG_TAG = TermsFunctionUrlForPrivacyPolicy.class.getSimpleName();
	public static final String KEY = "urlForPrivacyPolicy";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		FREObject result = null;

		try {
			Log.i(LOG_TAG, "Invoked " + KEY);

			TermsContext termsContext = (TermsContext)context;
			TermsWrapper wrapper = termsContext.getTermsWrapper();
			String url = wrapper.urlForPrivacyPolicy();
			
			// With no active session the wrapper gives null, so ActionScript receives null instead
			// of an address.
			if(url != null) {
				result = FREObject.newObject(url);
			}
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "Exception occured: " + e);
		}

		return result;
	}
}
