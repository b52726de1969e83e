package com.velteno.libterms.http;

import com.velteno.libterms.model.TermsConfig;

/**
 * Wrapper for result from an attempt to download terms config.
 */
public class TermsConfigurationDownloadResult {
    /**
     * Terms config downloaded, may be null if an error occurred.
     */
    public final TermsConfig termsConfiguration;
    
    /**
     * Whether the error is recoverable.
     */
    public final boolean errorIsRecoverable;

    /**
     * A null config means the attempt failed. errorIsRecoverable tells the retry loop whether
     * another attempt may help.
     */
    public TermsConfigurationDownloadResult(TermsConfig config, boolean errorIsRecoverable) {
        this.termsConfiguration = config;
        this.errorIsRecoverable = errorIsRecoverable;
    }
}
