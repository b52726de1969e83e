package com.velteno.libterms.http.REST;

import com.velteno.libterms.http.TermsConfigurationDownloadResult;

/**
 * A service that answers with the terms configuration, or with why it could not.
 */
public interface TermsConfigurationRESTService {
    TermsConfigurationDownloadResult downloadConfiguration();
}
