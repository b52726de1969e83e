/*
 * Entry point of the native extension: the runtime calls createContext with a type name, and only
 * "terms" yields a context. That context is built once and handed back on every later request
 * until dispose releases it and clears the field, so the next request builds a fresh one.
 */
package com.velteno.TermsANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class TermsANE implements FREExtension
{
	private static final String LOG_TAG = TermsANE.class.getSimpleName();
	private static final String CONTEXT_TYPE_ID_TERMS = "terms";

	private TermsContext termsContext = null;

	@Override
	public FREContext createContext(String contextType) {
		Log.i(LOG_TAG, "createContext - " + contextType);
		FREContext ctx = null;
		// Any other type name leaves ctx null, and that null is what the runtime receives.
		if( contextType.equals(CONTEXT_TYPE_ID_TERMS) ) {
			ctx = getOrCreateTermsContext();
		}

		if( ctx != null){
			Log.i(LOG_TAG, "createContext complete");
		}
		else {
			Log.e(LOG_TAG, "Invalid context");
		}

		return ctx;
	}

	private FREContext getOrCreateTermsContext() {
		FREContext newContext = null;
		try {
			if(this.termsContext == null) {
				Log.i(LOG_TAG, "Creating context");
				this.termsContext = new TermsContext(CONTEXT_TYPE_ID_TERMS);
			}
			newContext = this.termsContext;
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "Get or create context failed: " + e);
		}

		return newContext;
	}

	@Override
	public void initialize()
	{
		Log.i(LOG_TAG, "Initialize");
	}

	@Override
	public void dispose()
	{
		Log.i(LOG_TAG, "Disposing extension");
		disposeOfTermsContext();
	}

	private void disposeOfTermsContext() {
		if(termsContext != null) {
			termsContext.dispose();
			termsContext = null;
		}
	}
}
