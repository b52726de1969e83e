/*
 * Holds the extension's TermsWrapper and exposes the functions ActionScript can call. getFunctions
 * maps each function's KEY name to its handler; each handler casts the context back to
 * TermsContext and asks getTermsWrapper, which builds the wrapper from the host activity on first
 * use. dispose closes the session and drops the wrapper, so a later getTermsWrapper starts a new
 * one.
 */
package com.velteno.TermsANE;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class TermsContext extends FREContext
{
	private static final String LOG_TAG = TermsContext.class.getSimpleName();

	private TermsWrapper termsWrapper = null;

	public TermsContext(String contextName)
	{
		Log.i(LOG_TAG, "Creating context - " + contextName);
	}


	@Override
	public void dispose() {
		Log.i(LOG_TAG, "Dispose context");
		disposeOfTermsWrapper();
	}

	/**
	 * The close is handed to the UI thread, so it may run after this reference has been cleared.
	 */
	private void disposeOfTermsWrapper() {
		if(termsWrapper != null) {
			termsWrapper.closeTermsSessionOnUIThread();
			termsWrapper = null;
		}
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Log.i(LOG_TAG, "Creating function Map");
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

		functions.put(TermsFunctionInitialiseSession.KEY, new TermsFunctionInitialiseSession());
		functions.put(TermsFunctionCloseSession.KEY, new TermsFunctionCloseSession());
		functions.put(TermsFunctionShowUI.KEY, new TermsFunctionShowUI());
		functions.put(TermsFunctionShowGAPPAdvisory.KEY, new TermsFunctionShowGAPPAdvisory());
		functions.put(TermsFunctionIsGAPPAdvisoryRequired.KEY, new TermsFunctionIsGAPPAdvisoryRequired());
		functions.put(TermsFunctionIsSupported.KEY, new TermsFunctionIsSupported());
		functions.put(TermsFunctionUrlForUserAgreement.KEY, new TermsFunctionUrlForUserAgreement());
		functions.put(TermsFunctionUrlForPrivacyPolicy.KEY, new TermsFunctionUrlForPrivacyPolicy());
		functions.put(TermsFunctionTextForUserAgreementButton.KEY, new TermsFunctionTextForUserAgreementButton());
		functions.put(TermsFunctionTextForPrivacyPolicyButton.KEY, new TermsFunctionTextForPrivacyPolicyButton());
		functions.put(TermsFunctionTextForRealNameSensitiveDialog.KEY, new TermsFunctionTextForRealNameSensitiveDialog());

		return functions;
	}

	/**
	 * Returns null when creation fails, and because the field stays null the next call tries
	 * again; callers that use a null result throw inside their own try blocks, where the error is
	 * logged.
	 */
	public TermsWrapper getTermsWrapper(){
		if(this.termsWrapper == null) {
			this.termsWrapper = createTermsWrapper();
		}
		return this.termsWrapper;
	}

	private TermsWrapper createTermsWrapper() {
		TermsWrapper wrapper = null;

		try {
			Log.d(LOG_TAG, "Creating TermsWrapper");

			Activity activity = getActivity();

			if(activity == null) {
				throw new IllegalStateException("Activity is invalid");
			}

			wrapper = new TermsWrapper(activity, this);
		}
		catch(Throwable t) {
			Log.e(LOG_TAG, "Failed to create OffersWrapper: " + t);
		}

		return wrapper;
	}


}
