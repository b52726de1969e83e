/*
 * Runs the terms and age-verification flow for a host app and keeps its state in a persisted
 * SharedData. The constructor loads that state, resets it when the compliance level has changed,
 * starts an asynchronous configuration download when the stored one is older than two weeks,
 * computes which dialog parts are needed and tells the TermsListener either to show the pending
 * dialog or whether the age criteria are met. The download outcome arrives in termsDownloaded or
 * termsDownloadFailed, which update SharedData, broadcast through TermsObservable and inform the
 * listener again. Accept presses and retry requests arrive through update, as this instance
 * observes the TermsActivityObservable singleton. Two flags keep the pending-dialog callback and
 * the criteria callback to at most one each per instance.
 */
package com.velteno.libterms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigurationAsyncTask;
import com.velteno.libterms.http.TermsConfigurationDownloadController;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.GAPPActivity;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;
import com.velteno.libterms.ui.TermsTextIntentProvider;
import com.velteno.libterms.utils.LocalisationResourceUtils;

import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements the Terms API, handles download results and observes the terms dialog's events.
 */
public class TermsImpl implements Terms, TermsConfigurationDownloadController.TermsConfigControllerListener, Observer {
    private final String logTag = "Terms";

    /**
     * One automatic retry after a failure, so a chain makes at most two attempts until
     * userRequestedRetryDownload resets the count.
     */
    private final int maxDownloadRetries = 1;
    /**
     * Evaluated in int arithmetic: 1000*60*60*24*14 = 1,209,600,000, below Integer.MAX_VALUE, then
     * widened to long.
     */
    private final long configMaxAgeMillis = 1000 * 60 * 60 * 24 * 14; // 2 weeks

    TermsListener termsListener;
    Activity activity;
    /** Where the configuration is downloaded from; only logged by the country look-up. */
    String servicesUrl;

    SharedData sharedData;

    private TermsComplianceLevel complianceLevel;

    /**
     * Counts automatic retries; only userRequestedRetryDownload sets it back to 0.
     */
    private int downloadRetryCount = 0;

    /**
     * Set once the pending-dialog callback has fired, so it fires at most once.
     */
    private boolean ageVerificationPendingDisplayed = false;
    /**
     * Set once a met or not-met callback has fired; it also blocks any later pending-dialog
     * callback.
     */
    private boolean listenerInformedOfAgeVerification = false;
    /**
     * Chooses the pre-COPPA or post-COPPA rows of the table in populateDialogLogic.
     */
    private boolean preCoppa = false;
    /**
     * Forces the GAPP advisory on, whatever the downloaded configuration says.
     */
    private boolean isChinaOnly = false;

    /**
     * May be null, in which case the dialog intent carries no uiConfig extra.
     */
    TermsUIConfig uiConfig;

    /**
     * Takes SharedData as a parameter so a caller can supply its own; with null a new one is built
     * on the activity.
     */
    TermsImpl(final Activity activity, final TermsListener termsListener,
              final SharedData sharedData,
              final boolean preCoppa, final TermsComplianceLevel termsComplianceLevel,
              final TermsUIConfig uiConfig, final boolean isChinaOnly, final String resPackage) {
        // termsComplianceLevel must be non-null, because name() is called on it here, before any
        // argument check.
        Log.d(logTag, "Terms constructing [listener " + termsListener + "][chinaOnly " + isChinaOnly +
                "][preCoppa " + preCoppa + "]" + "[resPkg " + resPackage + "][cmpLvl " + termsComplianceLevel.name() + "]");
        if (termsListener == null) {
            throw new IllegalArgumentException("TermsListener must be set on construction of Terms");
        }
        if (activity == null) {
            throw new IllegalArgumentException("No activity");
        }
        this.uiConfig = uiConfig;
        // Registers before any state is set; the observer is removed only in finalize.
        TermsActivityObservable.getInstance().addObserver(this);
        this.termsListener = termsListener;
        this.activity = activity;
        this.isChinaOnly = isChinaOnly;
        this.preCoppa = preCoppa;
        this.complianceLevel = termsComplianceLevel;

        // Loads persisted state, stores the resource package name and saves, so later reads of the
        // package name see the new value.
        if (sharedData == null) this.sharedData = new SharedData(activity);
        else this.sharedData = sharedData;
        this.sharedData.loadStoredConfig();
        this.sharedData.setResourcePackageName(resPackage);
        this.sharedData.saveStoredConfig();

        // Must run before the staleness check: on a level change it drops the cached configuration
        // and its check date.
        handleComplianceLevelChange(this.sharedData, termsComplianceLevel);
        boolean downloading = downloadTermsConfigIfStale(this.sharedData);
        // Works from whatever configuration is stored now, which can be null until a download
        // completes.
        populateDialogLogic(this.sharedData);
        informListenerIfDialogRequired();
        // When a download is running, termsDownloaded reports the country callbacks instead, so
        // they are not sent twice from here.
        if (!downloading) {
            informListenerOfCountry(this.sharedData.getLastTermsConfig());
        }

        Log.i(logTag, "*** [TermsSDK] v2.3 build 417 (" + "release" + ") ***");
    }

    /**
     * Passes null SharedData, so the state is always loaded from a new SharedData built on the
     * activity.
     */
    public TermsImpl(final Activity activity, final TermsListener termsListener,
                     final boolean preCOPPA, final TermsComplianceLevel termsComplianceLevel,
                     final TermsUIConfig uiConfig, final boolean isChinaOnly, final String resourcePkg) {
        this(activity, termsListener, null, preCOPPA,
                termsComplianceLevel, uiConfig, isChinaOnly, resourcePkg);
    }

    /**
     * Unregisters from the observable singleton when the garbage collector finalizes this object.
     */
    @Override
    public void finalize() throws Throwable {
        TermsActivityObservable.getInstance().deleteObserver(this);
        super.finalize();
    }

    @Override
    public Intent intentForTermsDialogActivity() {
        // NEW_TASK together with REORDER_TO_FRONT brings an existing TermsActivity forward rather
        // than stacking another.
        final Intent intent = new Intent(activity, TermsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (this.uiConfig != null) {
            // The UI settings travel as an integer list under the key "uiConfig".
            intent.putIntegerArrayListExtra("uiConfig", this.uiConfig.uiConfigAsArrayList());
        }
        return intent;
    }
    @Override
    public Intent intentForTermsOfService() {
        // Each text intent builds a new provider from the last stored configuration, which is null
        // before the first successful download.
        return new TermsTextIntentProvider(this.sharedData.getLastTermsConfig(),
                activity, this.sharedData.getResourcePackageNameOrDefault())
                .intentForTermsOfService();
    }
    @Override
    public Intent intentForPrivacyPolicy() {
        return new TermsTextIntentProvider(this.sharedData.getLastTermsConfig(), activity,
                this.sharedData.getResourcePackageNameOrDefault())
                .intentForPrivacyPolicy();
    }

    @Override
    public Intent intentForEndUserLicenseAgreement() {
        return new TermsTextIntentProvider(this.sharedData.getLastTermsConfig(), activity,
                this.sharedData.getResourcePackageNameOrDefault())
                .intentForEndUserLicenseAgreement();
    }

    /**
     * The level whose rules apply: child-safe and adult content both ask the age and use it to
     * filter content, which are the age-sensitive rules.
     */
    private TermsComplianceLevel ruleLevel() {
        // Example: FULLY_COMPLIANT_CHILD_SAFE_CONTENT maps to AGE_SENSITIVE; AGE_GATED is returned
        // unchanged. handleComplianceLevelChange and the download request use the raw level
        // instead.
        switch (complianceLevel) {
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT:
                return TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE;
            default:
                return complianceLevel;
        }
    }

    @Override
    public Intent intentForUserAgreement() {
        return new TermsTextIntentProvider(this.sharedData.getLastTermsConfig(), activity,
                this.sharedData.getResourcePackageNameOrDefault())
                .intentForUserAgreement();
    }

    @Override
    public Intent intentForGAPPAdvisory() {
        final Intent intent = new Intent(activity, GAPPActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The advisory display time is added only when a configuration with that value exists;
        // otherwise the activity gets no duration extra.
        TermsConfig config = sharedData.getLastTermsConfig();
        if (config != null && config.getChinaAdvisoryDisplaySeconds() != null) {
            // Seconds become milliseconds with a long multiply, for example 5 seconds gives 5000.
            intent.putExtra("healthAdvisoryDisplayMillis", config.getChinaAdvisoryDisplaySeconds() * 1000L);
        }
        return intent;
    }

    @Override
    public boolean isGAPPAdvisoryRequired() {
        // Boolean.TRUE.equals treats a stored null as false, so only the constructor flag or a
        // stored true require it.
        return isChinaOnly || Boolean.TRUE.equals(sharedData.getGappAdvisoryRequired());
    }

    /** The app's string velteno_name, or null when it has none. */
    private String veltenoString(String name) {
        // getIdentifier returns 0 when the resource package has no such string, which maps to null
        // below.
        int id = activity.getResources().getIdentifier("velteno_" + name, "string",
                sharedData.getResourcePackageNameOrDefault());
        return id == 0 ? null : activity.getString(id);
    }

    @Override
    public String textForTermsOfServiceButton() {
        // Terms of service opens the user agreement, so it carries its label.
        return textForUserAgreementButton();
    }

    @Override
    public String textForPrivacyPolicyButton() {
        return veltenoString("inlineLink_privacyPolicy");
    }

    /**
     * The licence agreement button shares the user agreement label, as the terms of service button
     * does.
     */
    @Override
    public String textForEndUserLicenseAgreementButton() {
        return textForUserAgreementButton();
    }

    @Override
    public String textForUserAgreementButton() {
        return veltenoString("inlineLink_userAgreement");
    }

    @Override
    public String textForRealNameSensitiveDialog() {
        return veltenoString("realNameSensitiveDialog");
    }

    /**
     * Chooses between the pending-dialog callback and the criteria callback; the pre-COPPA
     * deferral lasts until termsDownloaded stores a configuration and calls this again.
     */
    private void informListenerIfDialogRequired() {
        // In the pre-COPPA age gated cases we need to do nothing until the download is complete
        if (preCoppa &&
                (ruleLevel() == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED ||
                        ruleLevel() == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) &&
                sharedData.getLastTermsConfig() == null) {
            Log.d(logTag, "informListenerIfDialogRequired - preCOPPA age gated game without download - not doing anything yet");
            return;
        }

        if (isDialogRequiredToBeDisplayed()) displayAgeVerificationPending();
        else informListenerOfAgeVerificationCriteria();
    }

    /**
     * Fires at most once, and never once the criteria have been reported.
     */
    private void displayAgeVerificationPending() {
        if (ageVerificationPendingDisplayed || listenerInformedOfAgeVerification) return;
        ageVerificationPendingDisplayed = true;
        termsListener.ageVerificationPendingDialogDisplay();
    }

    /**
     * Marks itself as informed before choosing a callback, so whichever callback fires, fires once
     * per instance.
     */
    private void informListenerOfAgeVerificationCriteria() {
        if (listenerInformedOfAgeVerification) return;
        listenerInformedOfAgeVerification = true;

        switch (ruleLevel()) {
            // Example: a stored age of 12 and no server age gives a required age of 13, so 12 < 13
            // reports not met; a null stored age also reports not met.
            case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                if (sharedData.getAgeOfUserOnAccept() != null &&
                        sharedData.getAgeOfUserOnAccept() >= getRequiredAgeOrDefault()) {
                    termsListener.ageVerificationCriteriaMet();
                } else {
                    termsListener.ageVerificationCriteriaNotMet();
                }
                break;
            // Age-gated and fully compliant apps always report met, because a user who fails the
            // gate never gets past the dialog here.
            case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                termsListener.ageVerificationCriteriaMet();
                break;
            // Reached only by a level that ruleLevel does not map to one of the three handled
            // levels.
            default:
                throw new IllegalStateException("Unsupported compliance level");
        }
    }

    /**
     * The server's age wins when present, so a server value of 0 makes every stored age pass;
     * otherwise 13 applies.
     */
    private int getRequiredAgeOrDefault() {
        if (sharedData.getLastTermsConfig() != null &&
                sharedData.getLastTermsConfig().getAgeRequired() != null) {
            return sharedData.getLastTermsConfig().getAgeRequired();
        }

        return 13;
    }

    /** Returns whether a download was started; otherwise the stored configuration is up to date. */
    private boolean downloadTermsConfigIfStale(SharedData sharedData) {
        // -1 counts as never checked. Example: 15 days elapsed is 1,296,000,000 ms, above the
        // 14-day limit, so a download starts; exactly 14 days still counts as fresh.
        Long dateElapsed = sharedData.getMillisSinceLastCheckedDate();
        if (dateElapsed != -1 && dateElapsed <= configMaxAgeMillis) {
            Log.d(logTag, "TermsConfig is up-to-date");
            return false;
        } else {
            Log.d(logTag, "Starting TermsConfigController...");

            String servicesUrl = null;
            // A decoding failure leaves the URL null, and the check below then falls back to the
            // unencoded constant.
            try {
                servicesUrl = URLDecoder.decode("https%3A%2F%2Fterms-service.example", "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (servicesUrl == null || servicesUrl.length() == 0) {
                servicesUrl = "https://terms-service.example";
            }
            // The download start reads this field rather than a parameter, so it must be set
            // before that call.
            this.servicesUrl = servicesUrl;
            startDownloadOfLatestAgeVerificationData();
            return true;
        }
    }

    @Override
    public void startDownloadOfLatestAgeVerificationData() {
        Log.d(logTag, "Starting the terms configuration download [SDK " + ServerConfig.getCombinedSDKAndAPIString() + "]");
        // The request carries the raw compliance level, not ruleLevel, and the package name, which
        // can be null; this instance is handed to the task.
        new TermsConfigurationAsyncTask(this).execute(new TermsConfigurationRequestParameters(activity,
                sharedData, servicesUrl, preCoppa, complianceLevel, lookupPackageName(),
                LocalisationResourceUtils.getInstance()));
    }

    @Override
    public void userRequestedRetryDownload() {
        // Clears the retry count so the restarted chain gets its automatic retry again.
        downloadRetryCount = 0;
        // The waiting flag is saved before observers hear of the restart, so they read the updated
        // state.
        sharedData.setIsWaitingForData(true);
        sharedData.saveStoredConfig();
        TermsObservable.getInstance().notifyEvent(TermsObservable.Events.CONFIG_DOWNLOAD_RESTARTED);
        startDownloadOfLatestAgeVerificationData();
    }

    /**
     * Reads the package name back from PackageManager; returns null and logs when the lookup
     * fails.
     */
    private String lookupPackageName() {
        String packageName = null;
        final PackageManager pm = this.activity.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(this.activity.getPackageName(), 0);
            packageName = pkgInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "Couldn't get package name [pkgName " + this.activity.getPackageName() + "]", e);
        }
        return packageName;
    }

    /**
     * Defaults to "en", uses the resource package's velteno_language string when present, and only
     * logs when it differs from the device language; for example "de" on an "en" device is logged
     * and still returned.
     */
    String getLanguageFromResourcePackage(String packageName) {
        if (packageName == null) throw new IllegalArgumentException("Should specify packageName");
        String countryCodeResult = "en";

        Locale currentLocale = Locale.getDefault();
        Log.d(logTag, "Users current Locale: " + currentLocale);

        int resourceId = activity.getApplicationContext().getResources().getIdentifier("velteno_language",
                "string", packageName);
        if (resourceId != 0) {
            countryCodeResult = activity.getApplicationContext().getString(resourceId);
        }

        if (countryCodeResult.compareTo(currentLocale.getLanguage()) != 0) {
            Log.w(logTag, "Country code mismatch.  Device locale language code is " +
                    currentLocale.getLanguage() +
                    " which differs to language code determined from resource package " + countryCodeResult);
        }
        return countryCodeResult;
    }

    /**
     * Reads the configuration from the field but writes to the parameter; every call shown passes
     * the same object. In the log codes, T, A and U stand for terms acceptance, age gate and
     * under-13 continuing, and lower case means off.
     */
    void populateDialogLogic(SharedData sharedData) {
        boolean isTermAcceptanceRequired = false;
        boolean isAgeGateRequired = false;
        boolean isUnder13AbleToContinue = false;

        // Shadows the field with the mapped level, so both fully compliant content variants take
        // the age-sensitive rows.
        TermsComplianceLevel complianceLevel = ruleLevel();
        // A level matching no row leaves all three flags false.
        if (preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT) {
            Log.d(logTag, "Dialog logic: pre-coppa & fully compliant - tau");
            isTermAcceptanceRequired = false;
            isAgeGateRequired = false;
            isUnder13AbleToContinue = false;
        } else if (preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {
            Log.d(logTag, "Dialog logic: pre-coppa & age sensitive - taU");
            isTermAcceptanceRequired = false;
            isAgeGateRequired = false;
            isUnder13AbleToContinue = true;
        } else if (preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
            Log.d(logTag, "Dialog logic: pre-coppa & age gated - tau");
            isTermAcceptanceRequired = false;
            isAgeGateRequired = false;
            isUnder13AbleToContinue = false;
        } else if (!preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT) {
            Log.d(logTag, "Dialog logic: post-coppa & fully compliant - TaU");
            isTermAcceptanceRequired = true;
            isAgeGateRequired = false;
            isUnder13AbleToContinue = true;
        } else if (!preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {
            Log.d(logTag, "Dialog logic: post-coppa & age sensitive - TAU");
            isTermAcceptanceRequired = true;
            isAgeGateRequired = true;
            isUnder13AbleToContinue = true;
        } else if (!preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
            Log.d(logTag, "Dialog logic: post-coppa & age gated - TAu");
            isTermAcceptanceRequired = true;
            isAgeGateRequired = true;
            isUnder13AbleToContinue = false;
        }

        // Server values override the table in both directions, but never the under-13 flag.
        TermsConfig lastTermsConfig = this.sharedData.getLastTermsConfig();
        if (lastTermsConfig != null) {
            // Example: post-COPPA fully compliant gives TaU; a server age of 16 turns the gate on,
            // giving TAU, while an age of 0 turns it off.
            if (lastTermsConfig.getAgeRequired() != null && lastTermsConfig.getAgeRequired() == 0 && isAgeGateRequired) {
                isAgeGateRequired = false;
                Log.w(logTag, "Dialog logic: Server override - disabled age gate");
            }
            // A null requiresTermsAccept leaves the table's value; false turns acceptance off and
            // true turns it on.
            if (lastTermsConfig.getRequiresTermsAccept() != null && !lastTermsConfig.getRequiresTermsAccept() && isTermAcceptanceRequired) {
                isTermAcceptanceRequired = false;
                Log.w(logTag, "Dialog logic: Server override - disabled terms acceptance");
            }
            if (lastTermsConfig.getAgeRequired() != null && lastTermsConfig.getAgeRequired() > 0 && !isAgeGateRequired) {
                isAgeGateRequired = true;
                Log.w(logTag, "Dialog logic: Server override - enabled age gate");
            }
            if (lastTermsConfig.getRequiresTermsAccept() != null && lastTermsConfig.getRequiresTermsAccept() && !isTermAcceptanceRequired) {
                isTermAcceptanceRequired = true;
                Log.w(logTag, "Dialog logic: Server override - enabled terms acceptance");
            }
        }

        // Persists the three decisions that isDialogRequiredToBeDisplayed reads back.
        sharedData.setTermAcceptanceRequired(isTermAcceptanceRequired);
        sharedData.setAgeGateRequired(isAgeGateRequired);
        sharedData.setCanPassUnderAge(isUnder13AbleToContinue);
        sharedData.saveStoredConfig();
    }

    /**
     * Compares raw levels, so switching between the two fully compliant content variants counts as
     * a change even though ruleLevel treats them the same. The first run only records the level.
     */
    private void handleComplianceLevelChange(SharedData sharedData, TermsComplianceLevel currentTermsComplianceLevel) {
        TermsComplianceLevel previousTermsComplianceLevel = sharedData.getPreviousTermsComplianceLevel();

        if (previousTermsComplianceLevel == null) {
            sharedData.setPreviousTermsComplianceLevel(currentTermsComplianceLevel);
            sharedData.saveStoredConfig();
        } else {
            if (previousTermsComplianceLevel != currentTermsComplianceLevel) {
                Log.w(logTag, "Compliance level change detected!");

                // The age check runs before the configuration is cleared below; afterwards the
                // server age would be lost and 13 would apply.
                boolean isUserGreaterThanOrEqualToMinimumAge = false;
                int minimumAge = 13;

                if (this.sharedData.getLastTermsConfig() != null &&
                        this.sharedData.getLastTermsConfig().getAgeRequired() != null) {
                    minimumAge = this.sharedData.getLastTermsConfig().getAgeRequired();
                }

                if (this.sharedData.getAgeOfUserOnAccept() != null &&
                        minimumAge <= this.sharedData.getAgeOfUserOnAccept()) {
                    isUserGreaterThanOrEqualToMinimumAge = true;
                }

                // The cached configuration, its check date and any pending reaccept are dropped
                // for every change.
                sharedData.setDateLastCheckedDate(null);
                sharedData.setLastTermsConfig(null);
                sharedData.setReacceptIsPending(false);

                // Leaving FULLY_COMPLIANT always requires reacceptance and resets the stored age
                // to 0.
                if (previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT) {
                    sharedData.setReacceptIsPending(true);
                    sharedData.setAgeOfUserOnAccept(0);
                } else if (previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE &&
                        currentTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
                    // Example: AGE_SENSITIVE to AGE_GATED with a stored age of 10 against 13 sets
                    // reaccept; a stored age of 15 does not.
                    if (!isUserGreaterThanOrEqualToMinimumAge) {
                        sharedData.setReacceptIsPending(true);
                    }
                } else if (previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED &&
                        currentTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {
                    if (!isUserGreaterThanOrEqualToMinimumAge) {
                        sharedData.setReacceptIsPending(true);
                    }
                }

                if (sharedData.getReacceptIsPending()) {
                    Log.w(logTag, "Compliance level change necessitates a re-display of the dialog");
                }

                // Records the new level so the same level on the next launch is not treated as a
                // change.
                sharedData.setPreviousTermsComplianceLevel(currentTermsComplianceLevel);
                sharedData.saveStoredConfig();
            }
        }
    }

    /**
     * Decides in order: nothing required, first acceptance missing, reaccept pending, then a
     * raised age requirement. A null flag in the first check falls through to the acceptance
     * checks.
     */
    private boolean isDialogRequiredToBeDisplayed() {
        if (sharedData.getTermAcceptanceRequired() != null && !sharedData.getTermAcceptanceRequired() &&
                sharedData.getAgeGateRequired() != null && !sharedData.getAgeGateRequired()) {
            Log.d(logTag, "isDialogRequiredToBeDisplayed - populateSharedDataWithDialogLogic determined that it's not required");
            return false;
        } else if (sharedData.getHasAcceptedOnFirstRun() != null && sharedData.getHasAcceptedOnFirstRun()) {
            if (sharedData.getReacceptIsPending() != null && sharedData.getReacceptIsPending()) {
                Log.d(logTag, "isDialogRequiredToBeDisplayed - pending reaccept");
                return true;
            } else {
                // Example: AGE_GATED, accepted at 13, server now requires 16, so 16 > 13 shows the
                // dialog again; age-sensitive apps skip this because an under-age user can
                // continue anyway.
                if (ruleLevel() != TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE &&
                        sharedData.getLastTermsConfig() != null &&
                        sharedData.getAgeOfUserOnAccept() != null) {
                    if (sharedData.getLastTermsConfig().getAgeRequired() != null &&
                            sharedData.getLastTermsConfig().getAgeRequired() > sharedData.getAgeOfUserOnAccept()) {
                        Log.d(logTag, "isDialogRequiredToBeDisplayed - new age is older than current accept");
                        return true;
                    }
                }

                Log.d(logTag, "isDialogRequiredToBeDisplayed - not required - inform that we're all good");
                return false;
            }
        } else {
            Log.d(logTag, "isDialogRequiredToBeDisplayed - still not accepted on first run");
            return true;
        }
    }

    /**
     * Each failed attempt is broadcast, including one about to be retried.
     */
    @Override
    public void termsDownloadFailed(String reason) {
        Log.d(logTag, "Terms config download failed [reason " + reason + "]");

        TermsObservable termsObservable = TermsObservable.getInstance();
        termsObservable.setDownloadWasSuccessful(false);
        termsObservable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // Example: first failure with count 0 retries and sets 1; the next failure stops.
        if (downloadRetryCount < maxDownloadRetries) {
            downloadRetryCount++;
            Log.d(logTag, "Retrying the download...");
            startDownloadOfLatestAgeVerificationData();
        } else {
            Log.d(logTag, "Failed to download despite retries");
        }
    }

    @Override
    public void termsDownloaded(TermsConfig termsConfig) {
        Log.d(logTag, "Terms config downloaded [termsConfig " + termsConfig + "]");

        // Reloads persisted state first, so values saved elsewhere since construction are kept
        // when the download is applied.
        sharedData.loadStoredConfig();

        // A null reaccept value leaves the stored flag as it was.
        if (termsConfig.getRequiresReaccept() != null) {
            sharedData.setReacceptIsPending(termsConfig.getRequiresReaccept());
        }

        if (termsConfig.getCountryCode() != null) {
            sharedData.setCountryCode(termsConfig.getCountryCode());
        }

        // Stamping the date makes the configuration fresh for the next 14 days.
        sharedData.setDateLastCheckedDate(new Date());
        sharedData.setLastTermsConfig(termsConfig);
        sharedData.setIsWaitingForData(false);
        // Null server flags are stored as false.
        sharedData.setEuDialogText(Boolean.TRUE.equals(termsConfig.getEuDialogText()));
        sharedData.setGappAdvisoryRequired(Boolean.TRUE.equals(termsConfig.getShouldDisplayChinaAdvisory()));

        //This makes logic decisions based on inputed data above
        populateDialogLogic(sharedData);

        // populateDialogLogic has already saved; this saves the same state again.
        sharedData.saveStoredConfig();

        // Observers hear of success before the listener callbacks below run.
        TermsObservable termsObservable = TermsObservable.getInstance();
        termsObservable.setDownloadWasSuccessful(true);
        termsObservable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // With a configuration stored, the pre-COPPA deferral no longer applies; the two flags
        // keep any callback already sent from repeating.
        informListenerIfDialogRequired();
        informListenerOfCountry(termsConfig);
    }

    /** Tells the listener what the configuration's country asks for. */
    private void informListenerOfCountry(TermsConfig termsConfig) {
        // Each true flag fires its own callback, and this runs after every successful download as
        // well as in the constructor.
        if (Boolean.TRUE.equals(termsConfig.getDisplayImpressum())) {
            termsListener.countryRequiresImpressum();
        }
        if (Boolean.TRUE.equals(termsConfig.getRealNameSensitive())) {
            termsListener.countryIsRealNameSensitive();
        }
        // Includes the constructor's China-only flag, so this fires even when the server flag is
        // false.
        if (isGAPPAdvisoryRequired()) {
            termsListener.gappAdvisoryPendingDialogDisplay();
        }
    }

    @Override
    public void update(Observable observable, Object observedEvent) {
        // Events must be TermsActivityObservable.Events; any other event handled by the switch
        // throws.
        switch ((TermsActivityObservable.Events) observedEvent) {
            case DIALOG_ACCEPT_WAS_PRESSED:
                // Reloads persisted state before recording the acceptance, so newer saved values
                // are not overwritten.
                sharedData.loadStoredConfig();

                // The age comes from the dialog's observable at the time of acceptance.
                sharedData.setAgeOfUserOnAccept(TermsActivityObservable.getInstance().getAgeOnAcceptance());

                // Records the accepted configuration's version, or 0 when no configuration has
                // been downloaded.
                if (sharedData.getLastTermsConfig() != null)
                    sharedData.setVersionUserAccepted(sharedData.getLastTermsConfig().getVersion());
                else sharedData.setVersionUserAccepted(0);

                // Marking first acceptance and clearing reaccept makes
                // isDialogRequiredToBeDisplayed return false unless the server age later rises.
                sharedData.setHasAcceptedOnFirstRun(true);
                sharedData.setReacceptIsPending(false);

                sharedData.saveStoredConfig();

                // Reports met or not met, unless this instance already reported earlier, in which
                // case nothing fires.
                informListenerOfAgeVerificationCriteria();
                break;

            case USER_REQUESTED_RETRY_DOWNLOAD:
                // Resets the retry count and restarts the download, as a direct API call would.
                userRequestedRetryDownload();
                break;

            default:
                throw new IllegalStateException("Unknown event while observing TermsActivity");
        }
    }

    /**
     * Drops the cached configuration and its check date and saves; this starts no download itself.
     */
    public void flushCache() {
        Log.i(logTag, "*** Clearing Cache ***");
        sharedData.loadStoredConfig();
        sharedData.setLastTermsConfig(null);
        sharedData.setDateLastCheckedDate(null);
        sharedData.saveStoredConfig();
    }
}
