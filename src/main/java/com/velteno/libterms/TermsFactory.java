package com.velteno.libterms;

import android.app.Activity;

/**
 * Restricted way to instantiate the Terms.
 */
public final class TermsFactory {
    /**
     * Creates an instance of the Terms implementation.
     *
     * @param activity                The Activity that will use Terms
     * @param termsListener           If null, TermsImpl will assume your app does not require any notifications
     * @param preCOPPA                Pre-COPPA flag passed on to the Terms implementation.
     * @param termsComplianceLevel    Used to adjust the compliance level for the application.
     * @param uiConfig                UI configuration to be applied to the dialogs
     * @param isChinaOnly             If true, then the calling app does not ever want (or need) GAMA data (CN is the only market) and will not support GAMA
     * @param resourcePackageName     Optional, if the hosting app is not responsible for package providing its own resources and does not use
     *                                the same package name as its default package, then this method allows the base package name to be provided.
     */
    public static final Terms getInstance(
            final Activity activity,
            final TermsListener termsListener,
            final boolean preCOPPA,
            final Terms.TermsComplianceLevel termsComplianceLevel,
            final TermsUIConfig uiConfig,
            final boolean isChinaOnly,
            final String resourcePackageName
    ) {
        // Every call creates a new TermsImpl. Nothing is cached here, so two calls give two
        // independent instances built from whatever arguments each call passed.
        return new TermsImpl(activity, termsListener, preCOPPA, termsComplianceLevel, uiConfig, isChinaOnly, resourcePackageName);
    }

    /**
     * Creates an instance of the Terms implementation.
     *
     * @param activity                The Activity that will use Terms
     * @param termsListener           If null, TermsImpl will assume your app does not require any notifications
     * @param preCOPPA                Pre-COPPA flag passed on to the Terms implementation.
     * @param termsComplianceLevel    Used to adjust the compliance level for the application.
     * @param uiConfig                UI configuration to be applied to the dialogs
     * @param isChinaOnly             If true, then the calling app does not ever want (or need) GAMA data (CN is the only market) and will not support GAMA
     */
    public static final Terms getInstance(
            final Activity activity,
            final TermsListener termsListener,
            final boolean preCOPPA,
            final Terms.TermsComplianceLevel termsComplianceLevel,
            final TermsUIConfig uiConfig,
            final boolean isChinaOnly
    ) {
        // Calls the same constructor as the full overload with resourcePackageName set to null.
        // The two overloads differ only in that argument, so any change to the constructor must be
        // made in both places.
        return new TermsImpl(activity, termsListener, preCOPPA, termsComplianceLevel, uiConfig, isChinaOnly, null);
    }
}
