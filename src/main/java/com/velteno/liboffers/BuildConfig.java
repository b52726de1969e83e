package com.velteno.liboffers;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velteno.liboffers";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sdk";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String SDK_VERSION = "4.1";
  public static final String SDK_BUILD_NUMBER = "1";
  public static final String OFFERS_API_VERSION = "2.1";
  public static final String OFFERS_API_NAME = "offersapi";
  public static final String TARGET_NAME = "offers";
  public static final String OFFERS_SERVER = "offers.offers-sdk.example";
  public static final String OFFERS_SERVER_FALLBACK = "offers.offers-sdk.example";
  public static final String CONVERSION_SERVER = "apps.offers-sdk.example";
}
