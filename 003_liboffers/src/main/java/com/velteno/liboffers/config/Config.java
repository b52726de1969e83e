/*
 * Compile-time constants for the library's identity, servers and charset, plus two helpers that
 * join identity constants with hyphens.
 */
package com.velteno.liboffers.config;

public class Config 
{
	public static final String SDK_VERSION = "2.2";
	public static final String TARGET_NAME = "offers";
	public static final String SDK_BUILD_NUMBER = "403";
	
	public static final String OFFERS_API_VERSION = "1.5";
	public static final String OFFERS_API_NAME = "offersapi";
	
	public static final String OFFERS_SERVER = "http%3A%2F%2Fpromo-service.example";
	public static final String OFFERS_SERVER_FALLBACK = "http://promo-service.example";
	public static final String CONVERSION_SERVER = "http://tracker.example:8080/ConversionTracker/";
	
	public static final String DEFAULT_CHARSET = "UTF-8";
	
	/**
	 * Joins name, version and build number, giving offers-2.2-403.
	 */
	public static String getSDKString()
	{
		return TARGET_NAME + "-" + SDK_VERSION + "-" + SDK_BUILD_NUMBER;
	}
	
	/**
	 * Gives offersapi-1.5 from the name and version.
	 */
	public static String getOffersAPIString()
	{
		return OFFERS_API_NAME + "-" + OFFERS_API_VERSION;
	}
}
