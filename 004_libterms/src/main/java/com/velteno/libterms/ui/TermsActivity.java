/*
 * Shows a terms-and-age gate screen whose layout, strings and views are all looked up by name in a
 * resource package that SharedData supplies, not by generated ids. onCreate loads the stored
 * config, binds listeners, styles the views from a TermsUIConfig taken from the intent or a
 * default provider, and then shows or hides views according to the terms and age-gate flags.
 * Accepting runs the age check. It then either reports acceptance through TermsActivityObservable
 * and finishes, or starts a timed lockdown with a modal dialog that cannot be dismissed. Lockdown
 * state and the UI config are saved across recreation, and the screen re-applies SharedData when a
 * TermsObservable download finishes.
 */
package com.velteno.libterms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Common terms and conditions UI for presentation to the user.
 * The user must confirm his age (optionally) and accept the terms (optionally).
 *
 */
public final class TermsActivity extends Activity implements Observer {

	private final String logTag = "TermsActivity";
	private SharedData sharedData;
	/**
	 * Time at which an age-check lockdown ends; null means no lockdown has started in this
	 * instance, and isLockdownActive treats that as inactive.
	 */
	private Date lockdownExpiry;
	/**
	 * Set when the criteria-not-met dialog is shown; it is saved and restored so onResume can
	 * dismiss that dialog once the lockdown has expired, even after recreation.
	 */
	private boolean lockdownDialogShown = false;
	/**
	 * Styling in use; it is kept so it can be written to the saved state and survive recreation.
	 */
	private TermsUIConfig uiConfig;
	
	/**
	 * Ids for the managed dialogs that showDialog passes to onCreateDialog; each must be distinct.
	 */
	private final int DIALOG_CRITERIA_NOT_MET = 1;
	private final int DIALOG_DECLINE_ERROR = 2;
	private final int DIALOG_DECLINE_ERROR_NO_TERMS = 3;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// If the lock down expiry exists, 
		// store its time in milliseconds in the outState bundle
		if (lockdownExpiry != null) {
			// An expiry of 0 ms is not written, so restoreState finds no key and leaves
			// lockdownExpiry null, the same as no lockdown.
			if (lockdownExpiry.getTime() != 0) {
				outState.putLong("lockdownExpiryTime", lockdownExpiry.getTime());
			}
        }
		outState.putBoolean("lockdownDialogWasDisplayed", lockdownDialogShown);
		
		if (uiConfig != null) {
			// The config is stored as an integer list because that is a Bundle-supported type;
			// restoreState rebuilds it with TermsUIConfig.uiConfigFromList.
			outState.putIntegerArrayList("termsUIConfig", uiConfig.uiConfigAsArrayList());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs after onStart, so this restores the same values that
		// onCreate may already have read from the same bundle.
		restoreState(savedInstanceState);
	}
	
	/**
	 * A null bundle, as on a first launch, changes nothing. A missing boolean key reads as false,
	 * and the other fields are only replaced when their keys are present.
	 */
	private void restoreState(Bundle b) {
		if (b != null) {
			lockdownDialogShown = b.getBoolean("lockdownDialogWasDisplayed");
			if (b.containsKey("lockdownExpiryTime")) {
				lockdownExpiry = new Date(b.getLong("lockdownExpiryTime"));
			}
			if (b.containsKey("termsUIConfig")) {
				uiConfig = TermsUIConfig.uiConfigFromList(b.getIntegerArrayList("termsUIConfig"));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hides the keyboard by default.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// sharedData must exist before the overridden getPackageName is called below, since that
		// method throws when it is null.
		sharedData = new SharedData(getApplicationContext());
		sharedData.loadStoredConfig();
		
		// Make sure we can find and inflate the UI.
		String packageName = this.getPackageName();
		// The layout is found by the name "terms" in the package returned by getPackageName, so a
		// host that lacks that resource fails here with a clear message.
		int layoutId = this.getBaseContext().getResources().getIdentifier("terms", "layout", packageName);
		if (layoutId == 0) {
			throw new IllegalStateException("Failed to obtain terms layout resource (package " + packageName + ")");
		}
		setContentView(layoutId);
		
		// A UI config passed in the intent extra "uiConfig" takes precedence over the default from
		// TermsUIConfigProvider below.
		ArrayList<Integer> uiList = this.getIntent().getIntegerArrayListExtra("uiConfig");
		
		if (uiList != null) {
			uiConfig = TermsUIConfig.uiConfigFromList(uiList);
		}

		// The layout must be set first, and every velteno_ view these calls use must exist in
		// it, because findVeltenoView returns null for a missing id.
		bindListeners();
		updateAcceptButtonState();
		
		// Apply UI style
		if (uiConfig == null) {
			// The provider may return null, in which case no styling is applied and the layout's
			// own appearance stays.
			uiConfig = TermsUIConfigProvider.defaultUIConfig(this, packageName);
		}
		if (uiConfig != null) {
			applyUIConfig(uiConfig);
		}

		// Configure the activity contents based on the requirements specified in sharedData.
		applySharedData(sharedData);
		
		// Subscribe to TermsObservable
		TermsObservable.getInstance().addObserver(this);
		
		// Parse state that gets stored in onSaveInstanceState
		restoreState(savedInstanceState);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The observer is added again in onStart, so download events resume when the activity
		// is shown again.
		TermsObservable.getInstance().deleteObserver(this);	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// java.util.Observable ignores an observer that is already registered, so adding in both
		// onCreate and onStart leaves a single registration on first launch.
		TermsObservable.getInstance().addObserver(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // If we suspended the backpress due to age-restricted underage, 
	    // and we are now no longer in lockdown, 
	    // and we are currently showing the modal 'access denied' dialog,
	    // dismiss it as we should now be able to exit.
		if (!isLockdownActive() && lockdownDialogShown) {
			// Reached after a lockdown that showed the modal dialog has expired by the time the
			// activity resumes; dismissing it lets the user leave again.
			dismissDialog(DIALOG_CRITERIA_NOT_MET);
		}
		updateAcceptButtonState();
	}
	
	@Override
	public String getPackageName() {
		// Every resource lookup in this class goes through this override, so it resolves names in
		// the SharedData resource package rather than the app's own package.
		if (sharedData == null) throw new IllegalStateException("No sharedData available");
		return sharedData.getResourcePackageNameOrDefault();
	}
	
	/**
	 * Returns null when no id named "velteno_" + viewName exists in the resource package.
	 */
	private View findVeltenoView(String viewName) {
		View v = null;
		// getIdentifier returns 0 when no such id exists, and findViewById is then skipped.
		int resId = getBaseContext().getResources().getIdentifier("velteno_" + viewName, "id", getPackageName());
		if (resId != 0) {
			v = this.findViewById(resId);
		}
		return v;
	}
	
	/**
	 * Looks up a "velteno_"-prefixed string resource by name in the same package; it returns null
	 * when the name is absent.
	 */
	private String getVeltenoString(String stringName) {
		String str = null;
		int resId = getBaseContext().getResources().getIdentifier("velteno_" + stringName, "string", getPackageName());
		if (resId != 0) {
			str = getString(resId);
		}
		return str;
	}
	
	private void bindListeners() {

		Button acceptButton = (Button)findVeltenoView("acceptButton");
		acceptButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAcceptPressed();
			}
		});

		Button declineButton = (Button)findVeltenoView("declineButton");
		declineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeclinePressed();
			}
		});

		Button openTermsButton = (Button)findVeltenoView("termsButton");
		openTermsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTermsOfService();
			}
		});

		Button openPrivacyButton = (Button)findVeltenoView("privacyButton");
		openPrivacyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacyPolicy();
			}
		});

		Button eulaButton = (Button) findVeltenoView("eulaButton");
		eulaButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openEndUserLicenseAgreement();
			}
		});
		
		EditText ageEditText = (EditText)findVeltenoView("ageEditText");
		ageEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				updateAcceptButtonState();				
			}
		});

	}
	
	/**
	 * Enables accept when the age field parses as an integer or no age gate is required. For
	 * example, with the gate on, "" disables and dims the button, while "12" enables it; whether
	 * 12 is old enough is only checked on press.
	 */
	private void updateAcceptButtonState() {
		Button acceptButton = (Button)findVeltenoView("acceptButton");
		if (readAgeInput() != null || !sharedData.getAgeGateRequired()) {
			acceptButton.setEnabled(true);
			acceptButton.getBackground().setAlpha(255);
		} else {
			acceptButton.setEnabled(false);
			// Alpha 100 out of 255 dims the background so the disabled state is visible.
			acceptButton.getBackground().setAlpha(100);
		}
	}
	
	// **********************************************************************************//
	//                                 DYNAMIC CONFIGURATION                             //
	// **********************************************************************************//
	
	private void applySharedData(SharedData sharedData) {

		// Validates the flags before touching views; these checks also run again for every
		// successful download in update.
		if (sharedData == null) {
			throw new IllegalArgumentException("No shared data");
		}
		
		if (sharedData.getTermAcceptanceRequired() == null) {
			throw new IllegalArgumentException("No terms flag");
		}
		
		if (sharedData.getAgeGateRequired() == null) {
			throw new IllegalArgumentException("No age flag");
		}
		
		// At least one of terms acceptance or the age gate must be required, or there is nothing
		// for this screen to ask.
		if (sharedData.getTermAcceptanceRequired() == false && 
				sharedData.getAgeGateRequired() == false) {
			throw new IllegalStateException("Can't show a dialog with neither the terms " +
					"nor the age gate required. The dialog should only be activated in " +
					"response to the ageVerificationPendingDialogDisplay() callback.");
		}
		
		// Views that depend on the requirements
		Button openTermsButton = (Button)findVeltenoView("termsButton");
		Button openEulaButton = (Button)findVeltenoView("eulaButton");
		Button openPrivacyButton = (Button)findVeltenoView("privacyButton");
		TextView iAcceptLabel = (TextView)findVeltenoView("iAcceptLabel");
		TextView ageLabel = (TextView)findVeltenoView("ageLabelTextView");
		EditText ageEditText = (EditText)findVeltenoView("ageEditText");
		Button acceptButton = (Button)findVeltenoView("acceptButton");
		Button declineButton = (Button)findVeltenoView("declineButton");
		
		// Terms
		if (sharedData.getTermAcceptanceRequired()) {
			openTermsButton.setVisibility(View.VISIBLE);
			openEulaButton.setVisibility(View.VISIBLE);
			openPrivacyButton.setVisibility(View.VISIBLE);
			iAcceptLabel.setVisibility(View.VISIBLE);
			acceptButton.setText(getVeltenoString("acceptButton"));
			declineButton.setText(getVeltenoString("declineButton"));
		} else {
			openTermsButton.setVisibility(View.GONE);
			openEulaButton.setVisibility(View.GONE);
			openPrivacyButton.setVisibility(View.GONE);
			iAcceptLabel.setVisibility(View.GONE);
			acceptButton.setText(getVeltenoString("acceptButtonNoTerms"));
			declineButton.setText(getVeltenoString("declineButtonNoTerms"));
		}
		
		// Age Gate
		if (sharedData.getAgeGateRequired()) {
			ageLabel.setVisibility(View.VISIBLE);
			ageEditText.setVisibility(View.VISIBLE);
		} else {
			ageLabel.setVisibility(View.GONE);
			ageEditText.setVisibility(View.GONE);
		}
	}
	
	private void applyUIConfig(TermsUIConfig uiConfig) {
		Button openTermsButton = (Button)findVeltenoView("termsButton");
		Button openEulaButton = (Button)findVeltenoView("eulaButton");
		Button openPrivacyButton = (Button)findVeltenoView("privacyButton");
		Button acceptButton = (Button)findVeltenoView("acceptButton");
		Button declineButton = (Button)findVeltenoView("declineButton");
		TextView descTextView = (TextView)findVeltenoView("introTextView");
		TextView titleTextView = (TextView)findVeltenoView("introTitleView");
		TextView ageLabel = (TextView)findVeltenoView("ageLabelTextView");
		TextView iAcceptLabel = (TextView)findVeltenoView("iAcceptLabel");
		ViewGroup mainLayout = (ViewGroup)findVeltenoView("mainLayout");
		EditText ageEditText = (EditText)findVeltenoView("ageEditText");
		
		// Each TermsUIConfig value of 0 counts as unset and leaves the layout default. For colors
		// this means a fully transparent color, whose int value is 0, cannot be applied.
		if (uiConfig.linkButtonBackgroundImage != 0) {
			openTermsButton.setBackgroundResource(uiConfig.linkButtonBackgroundImage);
			openEulaButton.setBackgroundResource(uiConfig.linkButtonBackgroundImage);
			openPrivacyButton.setBackgroundResource(uiConfig.linkButtonBackgroundImage);
		}
		
		if (uiConfig.acceptButtonBackgroundImage != 0) {
			acceptButton.setBackgroundResource(uiConfig.acceptButtonBackgroundImage);
		}
		
		if (uiConfig.declineButtonBackgroundImage != 0) {
			declineButton.setBackgroundResource(uiConfig.declineButtonBackgroundImage);
		}

		if (uiConfig.ageEditTextBackgroundImage != 0) {
			ageEditText.setBackgroundResource(uiConfig.ageEditTextBackgroundImage);
		}
		
		if (uiConfig.ageEditTextColor != 0) {
			ageEditText.setTextColor(uiConfig.ageEditTextColor);
		}
		
		if (uiConfig.labelColor != 0) {
			ageLabel.setTextColor(uiConfig.labelColor);
			iAcceptLabel.setTextColor(uiConfig.labelColor);
		}
		
		if (uiConfig.linkButtonTextColor != 0) {
			openTermsButton.setTextColor(uiConfig.linkButtonTextColor);
			openEulaButton.setTextColor(uiConfig.linkButtonTextColor);
			openPrivacyButton.setTextColor(uiConfig.linkButtonTextColor);
		}
		
		if (uiConfig.acceptButtonTextColor != 0) {
			acceptButton.setTextColor(uiConfig.acceptButtonTextColor);
		}
		
		if (uiConfig.declineButtonTextColor != 0) {
			declineButton.setTextColor(uiConfig.declineButtonTextColor);
		}
		
		if (uiConfig.introTitleColor != 0) {
			titleTextView.setTextColor(uiConfig.introTitleColor);
		}
		
		if (uiConfig.introTextColor != 0) {
			descTextView.setTextColor(uiConfig.introTextColor);
		}
		
		if (uiConfig.activityBackgroundImage != 0) {
			mainLayout.setBackgroundResource(uiConfig.activityBackgroundImage);
		}
	}
	
	// **********************************************************************************//
	//                                      DATA MANAGEMENT                              //
	// **********************************************************************************//
	
	private Integer readAgeInput() {
		// Returns null when the text is empty, is not an integer, or is outside the int range.
		// Negative values such as "-3" parse and are returned as -3.
		EditText ageEditText = (EditText)findVeltenoView("ageEditText");
		Integer age = null;
		try {
			age = Integer.parseInt(ageEditText.getText().toString());
		} catch (NumberFormatException ex) {
			// do nothing
		}
		return age;
	}
	
	/**
	 * The wait comes from the stored terms config when it has one, otherwise from
	 * ServerConfig.GLOBAL_DEFAULT_WAIT_TIME_SECONDS.
	 */
	private void startLockdown() {
		Integer delay; 
		if (sharedData.getLastTermsConfig() != null &&
				sharedData.getLastTermsConfig().getAgeFailureWaitTime() != null) {
			delay = sharedData.getLastTermsConfig().getAgeFailureWaitTime();
		} else {
			delay = ServerConfig.GLOBAL_DEFAULT_WAIT_TIME_SECONDS;
		}
		lockdownExpiry = new Date();
		// The delay is in seconds and Date works in milliseconds, so 600 gives an expiry 600000
		// ms, which is ten minutes, from now.
		lockdownExpiry.setTime(lockdownExpiry.getTime() + delay*1000);
	}
	
	private boolean isLockdownActive() {
		Date now = new Date();
		if (lockdownExpiry == null) {
			return false;
		}
		// Strictly later than now, so at the exact expiry millisecond the lockdown already counts
		// as over.
		if (lockdownExpiry.getTime() > now.getTime()) {
			return true;
		}
		return false;
	}
	
	private void hideKeyboard(IBinder inputId) {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputId, 0);
	}
	
	/**
	 * On success the activity reports acceptance and finishes. On failure it either lets an
	 * under-age user through when SharedData allows that, or locks down and shows the modal
	 * dialog.
	 */
	private void onAcceptPressed() {
		
		Integer inputAge = readAgeInput();
		if (inputAge == null) {
			// An empty or unparseable field is reported as age 0. This is reachable when the age
			// gate is off and the field is hidden.
			inputAge = 0;
		}
		
		// Check to see if they meet the age criteria
		if (isAgeCriteriaMet()) {
			TermsActivityObservable.getInstance().setAgeOnAcceptance(inputAge);
			TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
			finish();
			
		} else {
			// Under age, but allowed to pass anyway
			if (sharedData.getCanPassUnderAge() == true) {
				TermsActivityObservable.getInstance().setAgeOnAcceptance(inputAge);
				TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
				finish();
			} else {			
				// The lockdown starts before the flag is set and the dialog is shown, so a save
				// during the dialog stores the expiry along with the flag. For example, with a
				// required age of 13, input "12" and no under-age pass, this branch runs.
				startLockdown();
				lockdownDialogShown = true;
				// Dismiss the on-screen keyboard due to the modal dialog
				EditText ageEditText = (EditText)findVeltenoView("ageEditText");
				// The keyboard is hidden using the age field's window token so it does not stay
				// over the modal dialog.
				hideKeyboard(ageEditText.getWindowToken());
				
				showDialog(DIALOG_CRITERIA_NOT_MET);
			}
		}
	}
	
	/**
	 * Picks the decline message that matches whether terms are part of the screen; decline never
	 * finishes the activity.
	 */
	private void onDeclinePressed() {
		if (!sharedData.getTermAcceptanceRequired()) {
			showDialog(DIALOG_DECLINE_ERROR_NO_TERMS);
		} else {
			showDialog(DIALOG_DECLINE_ERROR);
		}
	}
	
	private void openTermsOfService() {
		TermsConfig config = null;
		if (sharedData != null) {
			config = sharedData.getLastTermsConfig();
		}
		// The intent for the document is built from the last stored terms config, which may be
		// null, and the resource package. It is started from the base context.
		Intent intent = new TermsTextIntentProvider(config, this.getBaseContext(), sharedData.getResourcePackageNameOrDefault()).intentForTermsOfService();
		this.getBaseContext().startActivity(intent);
	}
	
	private void openPrivacyPolicy() {
		TermsConfig config = null;
		if (sharedData != null) {
			config = sharedData.getLastTermsConfig();
		}
		Intent intent = new TermsTextIntentProvider(config, this.getBaseContext(), sharedData.getResourcePackageNameOrDefault()).intentForPrivacyPolicy();
		this.getBaseContext().startActivity(intent);
	}
	
	private void openEndUserLicenseAgreement() {
		TermsConfig config = null;
		if (sharedData != null) {
			config = sharedData.getLastTermsConfig();
		}
		Intent intent = new TermsTextIntentProvider(config, this.getBaseContext(), sharedData.getResourcePackageNameOrDefault()).intentForEndUserLicenseAgreement();
		this.getBaseContext().startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// Back does not finish the activity; it opens the home screen instead, so the gate stays
		// in place until the user accepts.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);		
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_CRITERIA_NOT_MET:
	    	// This dialog cannot be cancelled, so only onResume, after the lockdown has expired,
	    	// dismisses it.
	    	dialog = new AlertDialog.Builder(this)
				.setMessage(getVeltenoString("criteriaNotMetDescription"))
				.setCancelable(false)
				.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {		
						// Disable standard back button functionality
						if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
							// Returning true consumes menu and search key events so they do
							// nothing while the dialog is up.
							return true;
						} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
							// Instead, send user to the device home screen
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							
						}
						// For back, the home screen is launched and false is still returned.
						// Because the dialog is not cancellable, it stays open.
						return false;
					}
				})
				.create();
			
	        break;

	    case DIALOG_DECLINE_ERROR:
	    	// A positive button with a null listener only closes the dialog.
	    	dialog = new AlertDialog.Builder(this)
				.setMessage(getVeltenoString("declineErrorDescription"))
				.setPositiveButton(getVeltenoString("declineErrorButton"), null)
				.create();
	    	break;
	    	
	    case DIALOG_DECLINE_ERROR_NO_TERMS:
	    	dialog = new AlertDialog.Builder(this)
				.setMessage(getVeltenoString("declineErrorDescriptionNoTerms"))
				.setPositiveButton(getVeltenoString("declineErrorButton"), null)
				.create();
	    	break;
	    	
		default:
	    	// An unknown id yields no dialog.
	    	dialog = null; 
	    	break;
	    }
	        
	    return dialog;
	}

	/**
	 * The {update} method is called by the TermsObservable when an event occurs.
	 * 
	 * @param observable - An Observable, = the TermsObservable
	 * @param data - The data is the event.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// The casts assume this observer is only registered with TermsObservable and receives its
		// Events values as data.
		TermsObservable obs = (TermsObservable)observable;
		TermsObservable.Events event = (TermsObservable.Events)data;
		
		switch (event) {
		case TERMS_DOWNLOAD_FINISHED:
			// Only a successful download reloads the stored config and re-applies it, so a new
			// terms or age requirement changes the visible views. A failed download leaves the
			// screen unchanged.
			if (obs.downloadWasSuccessful()) {
				sharedData.loadStoredConfig();
				applySharedData(sharedData);
				updateAcceptButtonState();
			}
			break;
		}
	}

	/**
	 * Retrieves the criteria that the user must meet in order to gain entry.
	 * @return - True if the user is permitted access
	 */
	private boolean isAgeCriteriaMet() {

		// With no age gate, any input, including an empty field, passes.
		if (sharedData.getAgeGateRequired() == false) {
			return true;
		}

		// Use the minimum age from the stored terms config, if it has one
		int reqAge = -1;
		if (sharedData.getLastTermsConfig() != null && 
				sharedData.getLastTermsConfig().getAgeRequired() != null) {
			reqAge = sharedData.getLastTermsConfig().getAgeRequired();
		}
		
		// Otherwise fall back to the global default
		if (reqAge == -1) {
			// For example, with no stored required age this is 13. An input of 13 then passes
			// because the comparison is >=, and 12 fails.
			reqAge = ServerConfig.GLOBAL_MINIMUM_AGE;
		}
		
	    Integer age = readAgeInput();
		if (age != null) {		
			return (age >= reqAge);
		}
		
		// A blank or non-numeric age fails the check when the gate is required.
		return false;
		
	}
	
}
