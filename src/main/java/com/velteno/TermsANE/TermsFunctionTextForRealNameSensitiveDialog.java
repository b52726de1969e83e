/*
 * Returns the text for the real-name-sensitive dialog from the current session to ActionScript as
 * a string.
 */
package com.velteno.TermsANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TermsFunctionTextForRealNameSensitiveDialog implements FREFunction
{
	public static final String LOG_TAG = TermsFunctionTextForRealNameSensitiveDialog.class.getSimpleName();
	public static final String KEY = "textForRealNameSensitiveDialog";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		FREObject result = null;

		try {
			Log.i(LOG_TAG, "Invoked " + KEY);

			TermsContext termsContext = (TermsContext)context;
			TermsWrapper wrapper = termsContext.getTermsWrapper();
			String text = wrapper.textForRealNameSensitiveDialog();

			// Without a session the wrapper returns null and so does this call; a failure to
			// create the ActionScript string is logged and also yields null.
			if(text != null) {
				result = FREObject.newObject(text);
			}
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "Exception occurred: " + e);
		}

		return result;
	}
}
