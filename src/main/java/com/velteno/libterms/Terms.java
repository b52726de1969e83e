package com.velteno.libterms;

import android.content.Intent;

/**
 * Public interface to be called by the hosting application or your custom Terms UI. Allows obtaining activity objects.
 */
public interface Terms {
    // <editor-fold desc="Public method declarations">
    /**
     * Returns an intent that should be used to display the Terms Dialog
     *
     * @return intent
     */
    Intent intentForTermsDialogActivity();

    /**
     * Optional. Provides an Intent for GAPP Advisory to be used if desired. Will be null if
     * isGAPPAdvisoryRequired() == false.
     *
     * @return intent
     */
    Intent intentForGAPPAdvisory();

    /**
     * DEPRECATED - MUST NOT USE
     * <p/>
     * Returns an intent that can be used to start the Activity to display the Terms of Service for the current locale.
     *
     * @return intent
     */
    @Deprecated
    Intent intentForTermsOfService();

    /**
     * Returns an intent that can be used to start the Activity to display the Privacy Policy for the current locale.
     *
     * @return intent
     */
    Intent intentForPrivacyPolicy();

    /**
     * DEPRECATED - MUST NOT USE.
     * <p/>
     * Returns an intent that can be used to start the Activity to display the EULA for the current locale.
     *
     * @return intent
     */
    @Deprecated
    Intent intentForEndUserLicenseAgreement();

    /**
     * Returns an intent that can be used to start the Activity to display the user agreement for the current locale.
     *
     * @return intent
     */
    Intent intentForUserAgreement();

    /**
     * DEPRECATED - MUST NOT USE.
     * <p/>
     * Returns the text for the terms of service button based on the locale the activity is currently displaying in.
     *
     * @return text
     */
    @Deprecated
    String textForTermsOfServiceButton();

    /**
     * Returns the text for the privacy policy button based on the locale the activity is currently displaying in.
     *
     * @return text
     */
    String textForPrivacyPolicyButton();

    /**
     * DEPRECATED - MUST NOT USE.
     * <p/>
     * Returns the text for the EULA button based on the locale the activity is currently displaying in.
     *
     * @return text
     */
    @Deprecated
    String textForEndUserLicenseAgreementButton();

    /**
     * Returns the text for the user agreement button based on the locale the activity is currently displaying in.
     *
     * @return text
     */
    String textForUserAgreementButton();

    /**
     * Returns true if GAPP Advisory is required for the host application
     */
    boolean isGAPPAdvisoryRequired();

    /**
     * Provides the text for the optional dialog to be displayed if real name sensitive is satisfied.
     *
     * @return null if not required
     */
    String textForRealNameSensitiveDialog();

    /**
     * This call initiates an asynchronous download of the configs that will be used in the Age
     * Verification Screen. The Age Verification Configs provide all necessary flags to display the
     * correct title, label, placeholder texts and signal what type of input method is used. The
     * GAPPAdvisory text is also provided here.
     */
    void startDownloadOfLatestAgeVerificationData();


    /**
     * This retries the downloading process. It is only effective after AgeVerificationPendingDialogDisplay
     * has been delivered.
     */
    void userRequestedRetryDownload();
    // </editor-fold>

    /**
     * Different levels of compliance offered by the Terms library.
     */
    public enum TermsComplianceLevel {
        /**
         * Used internally to indicate there is not yet known state.
         */
        @Deprecated TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT,
        /**
         * Ask for users age (no gate for minimum age restriction).
         */
        TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE,
        /**
         * DEPRECATED - MUST NOT USE.
         * <p/>
         * Ask for users age and apply age gate for minimum age restriction.
         */
        @Deprecated TERMS_COMPLIANCE_LEVEL_AGE_GATED,
        /**
         * Age screen will be displayed to see what the user wishes to select but this is used to filter child safe content only.
         */
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT,
        /**
         * Age screen will be displayed and the users input is used to potentially filter adult content.
         */
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT
    }
}
