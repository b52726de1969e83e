/*
 * Runs the terms and age-gate screen. It loads a layout by name, wires the accept button and age
 * seek bar, styles the views from a TermsUIConfig, and sets text and visibility from SharedData.
 * The TermsUIConfig comes from the intent, the saved state or a default theme. An accept press
 * either reports the age through the TermsActivityObservable singleton and finishes, or starts a
 * timed lockout and shows a criteria dialog that cannot be cancelled. The activity observes
 * TermsObservable for download results and shows a KProgressHUD while data is pending; a failure
 * HUD turns its retry button or a cancel into a retry event. Lockout expiry, the dialog flag and
 * the UI config go into the instance bundle and are restored in both onCreate and
 * onRestoreInstanceState.
 */
package com.velteno.libterms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.DeviceUtils;
import com.velteno.libterms.utils.GraphicsUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;
import com.velteno.libterms.utils.StringUtils;
import com.velteno.libterms.utils.TermsLog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Activity in which the user views and accepts the terms and passes the age gate.
 */
public final class TermsActivity extends Activity implements Observer{

    private final String tag = this.getClass().getSimpleName();

    /**
     * Wall-clock time at which the lockout ends; null means no lockout has been started.
     */
    private Date lockdownExpiry;
    /**
     * Set once the criteria dialog is shown; onResume uses it to decide whether the dialog needs
     * dismissing after the lockout ends.
     */
    private boolean lockdownDialogShown = false;

    private TermsUIConfig uiConfig;
    /**
     * Created lazily by getSharedData(); read it through that method so it is never null.
     */
    private SharedData sharedData;
    /**
     * At most one HUD is held, because setProgressVisible dismisses the current one before making
     * another.
     */
    private KProgressHUD progressHud;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog. They are final with literal
     * values, so they count as constants and can be switch case labels.
     */
    private final int criteriaDialogId = 1;
    private final int declineDialogId = 2;
    private final int declineErrorNoTermsDialogId = 3;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An expiry of 0 is not saved; on restore the missing key leaves lockdownExpiry unchanged.
        if ((lockdownExpiry != null) && (lockdownExpiry.getTime() != 0)) {
            outState.putLong("lockdownExpiryTime", lockdownExpiry.getTime());
        }
        outState.putBoolean("lockdownDialogWasDisplayed", lockdownDialogShown);
        if(uiConfig != null) {
            // The config is flattened to an Integer list and rebuilt by
            // TermsUIConfig.uiConfigFromList under the same key.
            outState.putIntegerArrayList("termsUIConfig", uiConfig.uiConfigAsArrayList());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The same helper also runs at the end of onCreate; setting the fields twice from one
        // bundle gives the same values.
        restoreSavedState(savedInstanceState);
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getBoolean returns false when the key is absent, so a bundle without it clears the
            // flag.
            lockdownDialogShown = savedInstanceState.getBoolean("lockdownDialogWasDisplayed");
            // The key check avoids building a Date from the default 0 when no expiry was saved.
            if (savedInstanceState.containsKey("lockdownExpiryTime")) {
                lockdownExpiry = new Date(savedInstanceState.getLong("lockdownExpiryTime"));
            }

            if(savedInstanceState.containsKey("termsUIConfig")) {
                ArrayList<Integer> uiList = savedInstanceState.getIntegerArrayList("termsUIConfig");
                // When called from onCreate this runs after applyUiConfig, so the restored config
                // is kept for the dialogs built later but is not applied to the views here.
                uiConfig = TermsUIConfig.uiConfigFromList(uiList);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String packageName = getPackageName();
        // getPackageName is overridden below to return the resource package from SharedData, so
        // this lookup uses that package and creates SharedData first.
        int termsLayoutRes = getBaseContext().getResources().getIdentifier("terms", "layout", packageName);
        if (termsLayoutRes == 0)
            throw new IllegalStateException("Failed to obtain terms layout resource (package " + packageName + ")");

        setContentView(termsLayoutRes);

        ArrayList<Integer> uiList = this.getIntent().getIntegerArrayListExtra("uiConfig");
        if(uiList != null) {
            uiConfig = TermsUIConfig.uiConfigFromList(uiList);
        }

        // Views are wired before updateAcceptButton and applySharedData run, and bindViews sets
        // the age text to "0", which lets getAgeFromSeekBar read the seek bar.
        bindViews();
        updateAcceptButton();

        Log.e(tag, "SPV onCreate()");
        // A loading HUD is shown only if SharedData reports it is still waiting for data.
        setProgressVisible(getSharedData().getIsWaitingForData(), false);

        if (uiConfig == null) {
            // The default theme is used only when the intent gave no config; the factory may still
            // give null, which the next check handles.
            uiConfig = DefaultThemeFactory.buildThemeConfig(this, packageName);
        }

        if(uiConfig != null) {
            applyUiConfig(uiConfig);
        }

        // Throws if SharedData lacks either flag or requires neither the terms nor the age gate,
        // which aborts creation.
        applySharedData(getSharedData());

        // Registers with the TermsObservable singleton for download events; onDestroy removes it
        // again.
        TermsObservable.getInstance().addObserver(this);

        // Restored last so saved lockout and dialog state take effect over what onCreate set up.
        restoreSavedState(savedInstanceState);
    }

    
    /**
     * Always dismisses the current HUD, then shows a new one if either flag is set. For example
     * (true, false) shows a loading spinner, (false, true) shows the failure HUD with retry, and
     * (false, false) leaves none.
     */
    public void setProgressVisible(boolean visible, boolean isFailure) {
        Log.e(tag, "Set progress visible isVis " + visible + " isFail " + isFailure );
        if (this.progressHud != null) {
            progressHud.dismiss();
            progressHud = null;
        }
        
        if (visible || isFailure) {
            Log.i(tag, "showing progress hud [isFailure " + isFailure + "]");
            progressHud = createProgressHud(isFailure);
            progressHud.show();    
        } else {
            Log.i(tag, "not showing progress hud");
        }     
    }

    public void configFailedToDownload() {
        Log.e(tag, "SPV fail to download");
        setProgressVisible(false, false);
    }

    public void configDownloadRestarted() {
        Log.e(tag, "SPV download restart");
        setProgressVisible(true, false);
    }
    
    /**
     * Builds the HUD without showing it; setProgressVisible shows it. The failure version has a
     * retry button and can be cancelled, and the other version only shows a loading label.
     */
    private KProgressHUD createProgressHud(boolean isFailure) {
        final TermsActivity activity = this;
        Log.w(tag, "New version 2!");
        final ShapeDrawable d = new ShapeDrawable();
        d.setShape(new RectShape());
        d.getPaint().setColor(Color.WHITE);
        d.getPaint().setStrokeWidth(4.0f);
        d.getPaint().setStyle(Paint.Style.STROKE);
        
        Button retryButton = new Button(this);
        // Spaces on each side widen the button around the localised label.
        retryButton.setText("     " + getVeltenoString("retry") + "     ");
        
        // setBackground exists only from Jelly Bean on; older devices keep the default button
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            retryButton.setBackground(d);
        }
        retryButton.setTextColor(Color.WHITE);
        retryButton.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                activity.progressRetryButtonClicked();  
            }
        });    
        
        KProgressHUD hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        
        if (isFailure) {
            hud.setLabel(getVeltenoString("unableToConnect"));
            hud.setCustomView(retryButton)
                .setCancellable(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Log.w(tag, "OnCancel()");
                        activity.progressRetryButtonClicked();  
                    }
                });
        } else {
            hud.setLabel(getVeltenoString("loading"));
        }
        
        return hud;  
    }

    public void progressRetryButtonClicked() {
        // The retry is only announced here; a restarted download comes back as
        // CONFIG_DOWNLOAD_RESTARTED in update().
        TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.USER_REQUESTED_RETRY_DOWNLOAD);      
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the singleton would keep calling a destroyed activity.
        TermsObservable.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the lockout has ended, a criteria dialog that was shown is closed when the user
        // returns to the screen.
        if (!isLockdownActive() && lockdownDialogShown) {
            dismissDialog(criteriaDialogId);
        }

        updateAcceptButton();
        applyFullscreenFlags();
    }

    private void applyFullscreenFlags() {
        // On API 21 and up this adds the layout-fullscreen flag with a bitwise OR and leaves any
        // other visibility flags set.
        if (DeviceUtils.getInstance().isRunningOnDeviceWithMinimumAPILevel(21)) {
            int currentVisibility = getWindow().getDecorView().getSystemUiVisibility();
            currentVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(currentVisibility);
        }
    }

    @Override
    public String getPackageName() {
        // Every by-name resource lookup in this class goes through this override, so they all
        // resolve against the SharedData resource package.
        return getSharedData().getResourcePackageNameOrDefault();
    }

    /**
     * Looks up the id "velteno_" plus the identifier; returns null if the id does not exist or the
     * view is not in the current layout.
     */
    private View findVeltenoView(String identifier){
        int id = getBaseContext().getResources().getIdentifier("velteno_" + identifier, "id", this.getPackageName());
        View view = null;
        
        if(id != 0) {
            view = findViewById(id);
        }
        return view;
    }

    /**
     * Same name scheme as findVeltenoView for strings; returns null when the resource is missing.
     */
    private String getVeltenoString(String identifier) {
        int id = getBaseContext().getResources().getIdentifier("velteno_" + identifier, "string", this.getPackageName());
        String string = null;
        if (id != 0) {
            string = getString(id);
        }
        return string;
    }

    private void bindViews(){
        final Button acceptButton = (Button) findVeltenoView("acceptButton");
        // Each view access below sits in a try that logs a hint about the resource folder and
        // rethrows, so a missing view still fails but leaves a clear log entry.
        try {
            acceptButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAcceptPressed();
                    }
                });
        }
        catch(NullPointerException ex) {
            TermsLog.e(tag, "NullPointerException thrown updating the accept button UI component - is the Terms library res folder up-to-date? vbuild-26");
            throw ex;
        }
        final TextView seekBarText = (TextView) findVeltenoView("ageSeekBarText");
        try {
            seekBarText.setText("0");
        }
        catch(NullPointerException ex) {
            TermsLog.e(tag, "NullPointerException thrown updating the age textfield UI component - is the Terms library res folder up-to-date?");
            throw ex;
        }
        final SeekBar ageSeekBar = (SeekBar) findVeltenoView("ageSeekBar");
        try {
            // The maximum is read once when the listener is set. Progress at that value shows a
            // plus sign, so a max of 18 gives "18+" and 17 gives "17".
            final int maxProgress = ageSeekBar.getMax();
            ageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress >= maxProgress) {
                        seekBarText.setText(progress + "+");
                    } else {
                        seekBarText.setText("" + progress);
                    }
                    // The accept button is re-evaluated on every slider move, including moves made
                    // in code.
                    updateAcceptButton();

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        catch(NullPointerException ex) {
            TermsLog.e(tag, "NullPointerException thrown updating the age seek bar UI component - is the Terms library res folder up-to-date?");
            throw ex;
        }
    }

    private void updateAcceptButton() {
        final Button acceptButton = (Button) findVeltenoView("acceptButton");
        Integer age = getAgeFromSeekBar();
        // Disabled only when the age is 0 and the age-gate flag is true; a null flag counts as not
        // required. With the gate on, a slider at 0 disables the button and dims it to alpha 50 of
        // 255, and any other value enables it.
        boolean disabled = age == 0 && getSharedData().getAgeGateRequired() != null && getSharedData().getAgeGateRequired();
        try {
            acceptButton.setEnabled(!disabled);
            acceptButton.setFocusable(!disabled);
            // A button with no background drawable would throw here and take the rethrow path
            // below.
            acceptButton.getBackground().setAlpha(disabled ? 50 : 255);
        }
        catch(NullPointerException ex) {
            TermsLog.e(tag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
            throw ex;
        }
    }

    private void applySharedData(SharedData data) {
        if(data == null) throw new IllegalArgumentException("No shared data");
        if(data.getTermAcceptanceRequired() == null) throw new IllegalArgumentException("No terms flag");
        if(data.getAgeGateRequired() == null) throw new IllegalArgumentException("No age flag");
        // At least one of the two flags must be true, or there is nothing for the screen to show.
        if(!data.getTermAcceptanceRequired() && !data.getAgeGateRequired()) throw new IllegalStateException("Can't show a dialog with neither the terms nor the age gate required. " +
            "The dialog should only be activated in response to the ageVerificationPendingDialogDisplay() callback.");

        // The field is read directly; it is set because the argument always comes from
        // getSharedData().
        String termsString = LocalisationResourceUtils.getInstance().getTermsString(this.sharedData.getLastTermsConfig(),
            this.getApplicationContext(), this.getPackageName(), data.getEuDialogText());
        TextView termsTextView = (TextView) findVeltenoView("iAcceptLabel");
        try {
            // This runs after applyUiConfig, both in onCreate and in update(), so this fixed link
            // colour replaces any linkTextColor from the UI config.
            termsTextView.setLinkTextColor(0xFF00FF99);
            termsTextView.setText(termsString);
        }
        catch(NullPointerException ex) {
            TermsLog.e(tag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
            throw ex;
        }
        Button acceptButton = (Button) findVeltenoView("acceptButton");
        Button declineButton = (Button) findVeltenoView("declineButton");
        if (data.getTermAcceptanceRequired()) {
            try {
                termsTextView.setVisibility(View.VISIBLE);
                // The EU flag picks between the EU and the rest-of-world wording for the accept
                // button.
                if(data.getEuDialogText()) {
                    acceptButton.setText(this.getVeltenoString("acceptButton_EU"));
                } else {
                    acceptButton.setText(this.getVeltenoString("acceptButton_ROW"));
                }
            }
            catch(NullPointerException ex) {
                TermsLog.e(tag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw ex;
            }
        } else {
            try {
                // With no terms to accept, the terms label is removed from layout and the button
                // gets the wording for the age-only case.
                termsTextView.setVisibility(View.GONE);
                acceptButton.setText(this.getVeltenoString("acceptButtonNoTerms"));
            }
            catch(NullPointerException ex) {
                TermsLog.e(tag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw ex;
            }
        }

        TextView seekBarText = (TextView) findVeltenoView("ageSeekBarText");
        SeekBar ageSeekBar = (SeekBar) findVeltenoView("ageSeekBar");
        TextView ageLabel = (TextView) findVeltenoView("ageLabelTextView");
        // The age label, seek bar and age text are shown or hidden together.
        if(data.getAgeGateRequired()) {
            try {
                ageLabel.setVisibility(View.VISIBLE);
                ageSeekBar.setVisibility(View.VISIBLE);
                seekBarText.setVisibility(View.VISIBLE);
            }
            catch(NullPointerException ex) {
                TermsLog.e(tag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw ex;
            }
        } else {
            try {
                ageLabel.setVisibility(View.GONE);
                ageSeekBar.setVisibility(View.GONE);
                seekBarText.setVisibility(View.GONE);
            }
            catch(NullPointerException ex) {
                TermsLog.e(tag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw ex;
            }
        }
    }

    /**
     * Each config field is optional; a null field leaves that view's styling from the layout
     * unchanged.
     */
    private void applyUiConfig(TermsUIConfig config) {
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        final Button acceptButton = (Button) findVeltenoView("acceptButton");
        TextView ageLabel = (TextView) findVeltenoView("ageLabelTextView");
        TextView iAccept = (TextView) findVeltenoView("iAcceptLabel");
        LinearLayout mainLayout = (LinearLayout) findVeltenoView("mainLayout");
        TextView ageSeekBarText = (TextView) findVeltenoView("ageSeekBarText");
        SeekBar ageSeekBar = (SeekBar) findVeltenoView("ageSeekBar");

        if (config.ageSeekBarTextBackgroundImage != null) {
            ageSeekBarText.setBackgroundResource(config.ageSeekBarTextBackgroundImage);
        }
        if (config.ageSeekBarThumbImage != null) {
            // The thumb resource is wrapped by GraphicsUtils into a state-list drawable before it
            // is set.
            StateListDrawable s = GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), config.ageSeekBarThumbImage);
            ageSeekBar.setThumb(s);
        }
        if (config.ageSeekBarProgressImage != null) {
            ageSeekBar.setProgressDrawable(getResources().getDrawable(config.ageSeekBarProgressImage));
        }
        if (config.acceptButtonBackgroundImage != null) {
            StateListDrawable btnDrawable = GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), config.acceptButtonBackgroundImage);
            GraphicsUtils.setBackground(acceptButton, btnDrawable);
        }
        if (config.labelColor != null) {
            ageLabel.setTextColor(config.labelColor);
            iAccept.setTextColor(config.labelColor);
        }
        if (config.linkTextColor != null) {
            iAccept.setLinkTextColor(config.linkTextColor);
        }
        if (config.acceptButtonTextColor != null) {
            acceptButton.setTextColor(config.acceptButtonTextColor);
        }
        if (config.ageSeekBarTextColor != null) {
            ageSeekBarText.setTextColor(config.ageSeekBarTextColor);
        }

        if (config.activityBackgroundImage != null) {
            GraphicsUtils.setBackground(mainLayout, GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(),
                config.activityBackgroundImage));
        }
    }

    /**
     * Returns 0 when the age text view is missing or its text is blank, or when the seek bar is
     * missing; otherwise it returns the seek bar progress and does not parse the text. For
     * example, text "18+" with progress 18 gives 18.
     */
    private Integer getAgeFromSeekBar() {
        TextView ageSeekBarText = (TextView) findVeltenoView("ageSeekBarText");
        if (ageSeekBarText == null || ageSeekBarText.getText() == null || StringUtils.isBlank(ageSeekBarText.getText().toString())) {
            return 0;
        } else {
            try {
                SeekBar ageSeekBar = (SeekBar) findVeltenoView("ageSeekBar");
                return ageSeekBar.getProgress();
            }
            catch(NullPointerException ex) {
                return 0;
            }
        }
    }

    private void startLockdown() {
        // The server-supplied wait time replaces this default only when a config exists and
        // carries a value.
        Integer lockoutDefaultSeconds = ServerConfig.GLOBAL_DEFAULT_WAIT_TIME_SECONDS;
        Integer lockoutSeconds = lockoutDefaultSeconds;
        TermsConfig config = getSharedData().getLastTermsConfig();
        if (config != null && config.getAgeFailureWaitTime() != null) {
            lockoutSeconds = getSharedData().getLastTermsConfig().getAgeFailureWaitTime();
        }
        lockdownExpiry = new Date();
        // The expiry is now plus the wait; a wait of 30 seconds sets it 30000 ms ahead.
        lockdownExpiry.setTime(lockdownExpiry.getTime() + TimeUnit.SECONDS.toMillis(lockoutSeconds));
    }

    private boolean isLockdownActive() {
        // The comparison is strict, so an expiry equal to the current time already counts as
        // ended.
        return lockdownExpiry != null && lockdownExpiry.getTime() > new Date().getTime();
    }

    private void onAcceptPressed() {
        Integer age = getAgeFromSeekBar();
        // Both accept paths store the age before sending the event, so observers can read it with
        // getAgeOnAcceptance when notified.
        if (this.isAgeEligible()) {
            TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
            TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
            finish();
        } else if(getSharedData().getCanPassUnderAge()) {
            TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
            TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
            finish();
        } else {
            // Under age with no allowance: the lockout starts and the dialog flag is set before
            // the dialog shows, so onResume can dismiss it once the time is up.
            startLockdown();
            lockdownDialogShown = true;
            showDialog(criteriaDialogId);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The theme is looked up by name; if it is missing the id is 0 and is passed on as is.
        int dialogTheme = getBaseContext().getResources().getIdentifier("termstheme", "style", getPackageName());
        switch (id) {
            case declineErrorNoTermsDialogId:
                TermsInfoDialog declineDialog3 = new TermsInfoDialog(this, dialogTheme, uiConfig, getPackageName());
                declineDialog3.setMessage(getVeltenoString("declineErrorDescriptionNoTerms"));
                declineDialog3.setAcceptButton(getVeltenoString("declineErrorButton"));
                return declineDialog3;
            case declineDialogId:
                TermsInfoDialog declineDialog = new TermsInfoDialog(this, dialogTheme, uiConfig, getPackageName());
                declineDialog.setMessage(getVeltenoString("declineErrorDescription"));
                declineDialog.setAcceptButton(getVeltenoString("declineErrorButton"));
                return declineDialog;
            case criteriaDialogId:
                TermsInfoDialog criteriaDialog = new TermsInfoDialog(this, dialogTheme, uiConfig, getPackageName());
                criteriaDialog.setMessage(getVeltenoString("criteriaNotMetDescription"));
                // The dialog cannot be cancelled, so it stays up until onResume dismisses it after
                // the lockout.
                criteriaDialog.setCancelable(false);
                criteriaDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Menu and search are swallowed. Back opens the home screen but is not
                        // consumed, and because the dialog cannot be cancelled the back key does
                        // not close it.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            TermsActivity.this.startActivity(intent);
                        }
                        // not consumed: the key is passed on to the dialog's default handling
                        return false;
                    }
                });
                return criteriaDialog;
            default:
                // Unknown ids give null, and the framework then creates no dialog.
                return null;
        }
    }

    
    @Override
    public void update(Observable observable, final Object event) {
        // The cast assumes notifications come only from TermsObservable, where this activity
        // registers itself.
        final TermsObservable termsObservable = (TermsObservable) observable;
        Log.i(tag, "TermsObservable - " + termsObservable);
        // The view work is posted to the UI thread, whatever thread sent the notification.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch((TermsObservable.Events) event) {
                    case TERMS_DOWNLOAD_FINISHED:
                        Log.d(tag, "Terms download finished, success: " + termsObservable.downloadWasSuccessful());
                        if (termsObservable.downloadWasSuccessful()) {
                            Log.e(tag, "SPV off" +
                                " in update");
                            setProgressVisible(false, false);
                            // The stored config is reloaded before it is applied again, so new
                            // terms text and flags take effect. applySharedData can still throw if
                            // the new data requires neither the terms nor the age gate.
                            getSharedData().loadStoredConfig();
                            TermsActivity.this.applySharedData(getSharedData());
                            updateAcceptButton();
                        } else {
                            Log.e(tag, "config failed to download");
                            // This path hides the progress HUD completely rather than showing the
                            // retry HUD.
                            configFailedToDownload();
                        }
                        break;
                    case CONFIG_DOWNLOAD_RESTARTED:
                        // Shows the loading spinner again; other events are ignored by this
                        // switch.
                        configDownloadRestarted();
                        break;
                }
            }
        });
    }

    private boolean isAgeEligible() {
        if(!getSharedData().getAgeGateRequired()) return true; // if age isn't required, then it can't fail
        
        // -1 marks "no value in config", so both a missing config and an ageRequired of -1 fall
        // back to the global minimum.
        Integer minimumAge = -1;
        if(getSharedData().getLastTermsConfig() != null && getSharedData().getLastTermsConfig().getAgeRequired() != null) {
            minimumAge = getSharedData().getLastTermsConfig().getAgeRequired();
        }

        Integer defaultIfNotFound = ServerConfig.GLOBAL_MINIMUM_AGE;
        Integer minimumAgeEligible = minimumAge != -1 ? minimumAge : defaultIfNotFound;

        // The check passes at exactly the minimum age: with a minimum of 13, age 12 fails and 13
        // passes.
        if (getAgeFromSeekBar() < minimumAgeEligible) {
            return false;
        } else {
            return true;
        }
    }

    private SharedData getSharedData() {
        // Created and loaded once on first use, which can be the first getPackageName() call
        // during onCreate.
        if(this.sharedData == null) {
            this.sharedData = new SharedData(this.getApplicationContext());
            this.sharedData.loadStoredConfig();
        }
        return this.sharedData;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The scroll view must exist in the layout, or getViewTreeObserver throws.
        final View scrollView = findVeltenoView("scrollView");
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // one-shot listener: unregisters itself after the next layout pass
                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }
}
