/*
 * Wraps one terms session for the extension: the public OnUIThread methods record options or
 * requests and post the real work to the activity's UI thread, where the session is created,
 * closed or asked for an activity intent to start. The getters read the session directly on the
 * caller's thread and return false or null when no session exists. As the session's listener, each
 * callback becomes a status event for ActionScript whose code names what happened and whose level
 * is "status". Initialise must run before showing UI or reading values gives any result.
 */
package com.velteno.TermsANE;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.velteno.libterms.Terms;
import com.velteno.libterms.TermsFactory;
import com.velteno.libterms.TermsListener;
import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.ui.TermsActivityObservable;

import java.util.Observer;

public class TermsWrapper implements TermsListener
{
	private static final String LOG_TAG = TermsWrapper.class.getSimpleName();

	private static final String EVENT_CRITERIA_NOT_MET = "criteriaNotMet";
    private static final String EVENT_CRITERIA_MET = "criteriaMet";
    private static final String EVENT_DIALOG_PENDING_DISPLAY = "pendingDialogDisplay";
    private static final String EVENT_GAPP_ADVISORY_PENDING_DISPLAY = "gappAdvisoryPendingDialogDisplay";
    private static final String EVENT_COUNTRY_IS_REAL_NAME_SENSITIVE = "countryIsRealNameSensitive";
	private static final String EVENT_COUNTRY_REQUIRES_IMPRESSUM = "countryRequiresImpressum";


	private static final String EVENT_STATUS = "status";

	/**
	 * Context used only to send status events back to ActionScript.
	 */
	private final FREContext freContext;
	private final Activity mActivity;

	/**
	 * Null until the first initialise runs on the UI thread and again after close; every read
	 * either checks for null or relies on the surrounding catch.
	 */
	private Terms terms;
	private Terms.TermsComplianceLevel complianceLevel;
	private TermsUIConfig termsConfig;
	private boolean preCOPPA = false;
	private boolean useCustomSkin = false;
	private boolean isChinaOnly = false;
	private String  resourcePackageName = null;

	public TermsWrapper(Activity currentActivity, FREContext context){
		Log.i(LOG_TAG, "Constructor called with currentActivity = " + currentActivity);
		mActivity = currentActivity;
		freContext = context;
	}

	public void initialiseTermsSessionOnUIThread(final boolean preCOPPA,
			final boolean useCustomSkin, final int complianceLevel, final boolean isChinaOnly,
			final String resourcePackageName) {

		Log.d(LOG_TAG, "initialiseTermsSessionOnUIThread");

		// Options are kept in fields because initialiseTermsSession, run later on the UI thread,
		// reads them there instead of taking parameters.
		this.preCOPPA = preCOPPA;
		this.useCustomSkin = useCustomSkin;
		// Maps the integer to the enum by ordinal, so 1 picks the second constant; an out-of-range
		// value throws here, after preCOPPA and useCustomSkin are already stored and before any
		// task is posted.
		this.complianceLevel = Terms.TermsComplianceLevel.values()[complianceLevel];
		this.resourcePackageName = resourcePackageName;
		this.isChinaOnly = isChinaOnly;

		// runOnUiThread runs the task at once when already on the UI thread and otherwise queues
		// it, so this method may return before the session exists.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initialiseTermsSession();
			}
		});

	}

	public void closeTermsSessionOnUIThread(){
		Log.d(LOG_TAG, "closeTermsSessionOnUIThread");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					closeTermsSession();
				}
			});
	}

	public void showTermsUIOnUIThread() {
		Log.d(LOG_TAG, "showTermsUIOnUIThread");

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showTermsUI();
				}
			});
	}

	public void showGAPPAdvisoryOnUIThread() {
		Log.d(LOG_TAG, "showGAPPAdvisoryOnUIThread");
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				showGAPPAdvisory();
			}
		});
	}

	private void initialiseTermsSession() {
		
		try{
			Log.d(LOG_TAG, "initialiseTermsSession");
			// A session made before stops hearing the terms screen, as closeTermsSession does;
			// otherwise the observable keeps it, and it answers too.
			TermsActivityObservable.getInstance().deleteObserver((Observer) terms);
			// The factory gets this wrapper as listener, so the session's callbacks arrive in the
			// methods below.
			terms = TermsFactory.getInstance(mActivity, this, 
				preCOPPA, complianceLevel, termsConfig, isChinaOnly, resourcePackageName);
		}
		catch(Throwable t) {
			Log.e(LOG_TAG, "Failed to initialise Terms session: " + t);
		}
	}

	/**
	 * Stops the session hearing the terms screen and drops the reference. The getters then return
	 * their defaults until the next initialise.
	 */
	private void closeTermsSession() {

		try {
			Log.d(LOG_TAG, "closeTermsSession");
			TermsActivityObservable.getInstance().deleteObserver((Observer) terms);
			terms = null;
		}
		catch(Throwable t) {
			Log.e(LOG_TAG, "Failed to close terms session: " + t);
		}
	}

	private void showTermsUI() {

		try {
			Log.d(LOG_TAG, "showTermsUI");
			// Throws when no session exists; a null intent means nothing is started.
			Intent i = terms.intentForTermsDialogActivity();
			if(i != null) {
				Log.d(LOG_TAG, "Starting Terms activity intent");
				mActivity.startActivity(i);	
			}
			
		}
		catch(Throwable t) {
			Log.e(LOG_TAG, "Failed to get intent for terms Activity - is this set in the manifest? " + t);
		}
	}

	private void showGAPPAdvisory() {
		try {
			Log.d(LOG_TAG, "showGAPPAdvisory");
			// As with the terms dialog, a missing session throws into the catch and a null intent
			// starts nothing.
			Intent i = terms.intentForGAPPAdvisory();
			if(i != null) {
				Log.d(LOG_TAG, "Starting GAPP advisory activity intent");
				mActivity.startActivity(i);	
			}
		}
		catch(Throwable t) {
			Log.e(LOG_TAG, "Failed to get intent for GAPP advisory Activity - is this set in the manifest? " + t);
		}
	}
	
	public boolean isGAPPAdvisoryRequired() {
		return terms != null ? terms.isGAPPAdvisoryRequired() : false;
	}
	
	public String urlForUserAgreement() {
		// The address is the intent's data URI as a string.
		return terms != null ? terms.intentForUserAgreement().getDataString() : null; 
	}

	public String urlForPrivacyPolicy() {
		return terms != null ? terms.intentForPrivacyPolicy().getDataString() : null;
	}

	public String textForUserAgreementButton() {
		return terms != null ? terms.textForUserAgreementButton() : null;
	}

	public String textForPrivacyPolicyButton() {
		return terms != null ? terms.textForPrivacyPolicyButton() : null;
	}

	public String textForRealNameSensitiveDialog() {
		return terms != null ? terms.textForRealNameSensitiveDialog() : null;
	}

	/**
	 * Each listener callback forwards one fixed event name to ActionScript through
	 * sendMessageViaANE.
	 */
	@Override
	public void ageVerificationCriteriaMet() {
		Log.i(LOG_TAG, "ageVerificationCriteriaMet");
		sendMessageViaANE(EVENT_CRITERIA_MET);
	}

	@Override
	public void ageVerificationCriteriaNotMet() {
		Log.i(LOG_TAG, "ageVerificationCriteriaNotMet");
		sendMessageViaANE(EVENT_CRITERIA_NOT_MET);
	}

    @Override
    public void ageVerificationPendingDialogDisplay() {
        Log.i(LOG_TAG, "ageVerificationPendingDialogDisplay");
        sendMessageViaANE(EVENT_DIALOG_PENDING_DISPLAY);
    }

    @Override
    public void countryIsRealNameSensitive() {
        Log.i(LOG_TAG, "countryIsRealNameSensitive");
        sendMessageViaANE(EVENT_COUNTRY_IS_REAL_NAME_SENSITIVE);
    }

    @Override
    public void gappAdvisoryPendingDialogDisplay() {
        Log.i(LOG_TAG, "gappAdvisoryPendingDialogDisplay");
        sendMessageViaANE(EVENT_GAPP_ADVISORY_PENDING_DISPLAY);
    }

	@Override
	public void countryRequiresImpressum(){
		Log.i(LOG_TAG, "countryRequiresImpressum");
		sendMessageViaANE(EVENT_COUNTRY_REQUIRES_IMPRESSUM);
	}

	/**
	 * Dispatches asynchronously with the event name as the code and "status" as the level;
	 * failures are logged rather than thrown back into the session's callback.
	 */
	private void sendMessageViaANE(String eventCode){
		try{
			Log.d(LOG_TAG, "Dispatching event: " + eventCode);
			freContext.dispatchStatusEventAsync(eventCode, EVENT_STATUS);
		}
		catch(Throwable t){
			Log.e(LOG_TAG, "Error dispatching event " + eventCode + ": " + t);
		}
	}
}
