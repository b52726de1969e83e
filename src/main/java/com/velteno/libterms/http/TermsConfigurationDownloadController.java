package com.velteno.libterms.http;

import com.velteno.libterms.model.TermsConfig;

/**
 * Downloads the terms configuration for the given request and reports to the listener.
 */
public interface TermsConfigurationDownloadController {
    void downloadTermsConfiguration(TermsConfigurationRequestParameters params, TermsConfigControllerListener listener);

    /** The last configuration downloaded, or null. */
    TermsConfig getCurrentTermsConfig();

    interface TermsConfigControllerListener {
        void termsDownloaded(TermsConfig config);

        void termsDownloadFailed(String reason);
    }
}
