package com.velteno.libterms.config;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class ServerConfig {
    /**
     * Private constructor: this class only holds constants and static helpers.
     */
    private ServerConfig() {
    }

    /**
     * URL location of the Terms web service
     */
    public static final String ENDPOINT = "http://terms.service.example";

    /**
     * Fallback URL location of the Terms web service
     */
    public static final String ENDPOINT_FALLBACK = "http://terms.service.example";

    /**
     * URL for the version configs
     */
    public static final String TERMS_CONFIG_PATH = "getLatest";

    /**
     * Platform will always be Android
     */
    public static final String PLATFORM = "Android";

    /**
     * SDK version
     */
    public static final String SDK_VERSION = com.velteno.libterms.BuildConfig.SDK_VERSION;

    /**
     * Indicates the SDK build number
     */
    public static final String SDK_BUILD_NUMBER = com.velteno.libterms.BuildConfig.SDK_BUILD_NUMBER;

    /**
     * Indicates the api name
     */
    public static final String TERMS_API_NAME = "TermsAPI";

    /**
     * Indicates the api version
     */
    public static final String TERMS_API_VERSION = "1.4";

    /**
     * The global minimum age.
     */
    public static final Integer GLOBAL_MINIMUM_AGE = com.velteno.libterms.BuildConfig.GLOBAL_MINIMUM_AGE;

    /**
     * The global default time in seconds which dictates how long the SDK will
     * wait before retrying a download of the terms.
     */
    public static final Integer GLOBAL_DEFAULT_WAIT_TIME_SECONDS = (int) TimeUnit.MINUTES.toSeconds(10);

    private static String sdkIdentifier() {
        return "terms-" + SDK_VERSION + "-" + SDK_BUILD_NUMBER;
    }

    private static String apiIdentifier() {
        return TERMS_API_NAME + "-" + TERMS_API_VERSION;
    }

    public static String getCombinedSDKAndAPIString() {
        final String lSdkIdentifier = sdkIdentifier();
        final String lApiIdentifier = apiIdentifier();

        // With the constants as shown this gives "terms-1.0-0,termsapi-1.4". Locale.ENGLISH keeps
        // the lowercasing the same on every device, since under a Turkish locale 'I' would
        // lowercase to a dotless i.
        return lSdkIdentifier.toLowerCase(Locale.ENGLISH) + "," + lApiIdentifier.toLowerCase(Locale.ENGLISH);
    }
}
