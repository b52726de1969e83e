/*
 * Declares a terms server client that takes a target URL and downloads a TermsConfig for the given
 * country, version, app and age details.
 */
package com.velteno.libterms.http.REST;

import com.velteno.libterms.model.TermsConfig;

/**
 * The terms server's getLatest call.
 */
public interface TermsConfigRESTService {
    void initialiseWithURL(String targetURL);

    TermsConfig downloadConfig(String countryCode, Integer currentVersion, String sdkVersion, String appId,
            String platform, Boolean preCOPPA, Integer ageWhenAccepted, String complianceLevelString, String acceptLanguage);
}
