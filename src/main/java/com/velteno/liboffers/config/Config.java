package com.velteno.liboffers.config;

import com.velteno.liboffers.BuildConfig;

public class Config {

    public static final String DEFAULT_CHARSET = "UTF-8";

    public static final String SDK_VERSION = BuildConfig.SDK_VERSION;
    public static final String SDK_BUILD_NUMBER = BuildConfig.SDK_BUILD_NUMBER;

    public static final String OFFERS_API_VERSION = BuildConfig.OFFERS_API_VERSION;
    
	/* Hostnames are prefixed with https:// */
    public static final String OFFERS_SERVER = "https://" + BuildConfig.OFFERS_SERVER;
    public static final String OFFERS_SERVER_FALLBACK = "https://" + BuildConfig.OFFERS_SERVER_FALLBACK;
    public static final String CONVERSION_SERVER = "https://" + BuildConfig.CONVERSION_SERVER;

    /**
     * The private constructor blocks instantiation, since all members are static.
     */
    private Config() { }

    private static String getApiVersionString() {
        return BuildConfig.OFFERS_API_NAME + "-" + BuildConfig.OFFERS_API_VERSION;
    }

    public static String getSDKString() {
        return BuildConfig.TARGET_NAME + "-" + BuildConfig.SDK_VERSION + "-" + BuildConfig.SDK_BUILD_NUMBER;
    }

    public static String getCombinedSDKAndAPIString() {
        String sdk = getSDKString();
        String api = getApiVersionString();

        String sdkAndApiString = sdk + "," + api;
        // Lowercasing covers both halves, so a TARGET_NAME of "Offers" would still produce
        // "offers-4.1-1,...".
        sdkAndApiString = sdkAndApiString.toLowerCase();
        return sdkAndApiString;
    }
}
