/*
 * Holds fixed SDK, API and server identifiers, plus static helpers that join the version constants
 * into hyphen-separated identifier strings; the class cannot be instantiated.
 */
package com.velteno.liboffers.config;

public class Config {
	public static final String TARGET_NAME = "offers";
	public static final String SDK_VERSION = "2.3";
	public static final String SDK_BUILD_NUMBER = "417";
	public static final String OFFERS_API_NAME = "offersapi";
	public static final String OFFERS_API_VERSION = "1.5";

	public static final String OFFERS_SERVER = "http%3A%2F%2Foffers-server.example";  // Call has already been url encoded.
	public static final String OFFERS_SERVER_FALLBACK = "http://offers-server.example";
	public static final String CONVERSION_SERVER = "http://conversion-server.example:8080/ConversionTracker/";

	public static final String DEFAULT_CHARSET = "UTF-8";

	
	private Config()
	{
	}
	
	public static String getSDKString()
	{
		// With the current constants this yields "offers-2.3-417".
		return Config.TARGET_NAME + "-" + SDK_VERSION + "-" + SDK_BUILD_NUMBER;
	}
	
	public static String getOffersAPIString()
	{
		return Config.OFFERS_API_NAME + "-" + Config.OFFERS_API_VERSION;
	}

	public static String getCombinedSDKAndAPIString()
	{
		// sdk_version,apimodule_version
		// Offers API string - all lower case
		// SDK string - all lower case
		String sdkString = getSDKString();
		String offersAPIString = getOffersAPIString();
		// Both parts are lowercased and joined by a comma, giving "offers-2.3-417,offersapi-1.5"
		// with the current values.
		return sdkString.toLowerCase() + "," + offersAPIString.toLowerCase();
	}
}
