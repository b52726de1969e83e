package com.velteno.libterms.config;

/**
 *  * *    * *                                                                          * *    * *
 *   * *    * *       SERVER CONFIG - DO NOT MODIFY UNLESS YOU KNOW WHAT YOU ARE DOING     * *    *
 *    * *    * *                                                                          * *    *
 */
public final class ServerConfig {

	/**
	 * Percent-encoded form of the same address that ENDPOINT_FALLBACK holds unencoded.
	 */
	public static final String ENDPOINT = "http%3A%2F%2Fterms.example";
    /**
     * Plain form of ENDPOINT, for callers that cannot take the encoded string.
     */
    public static final String ENDPOINT_FALLBACK = "http://terms.example";
	public static final String TERMS_CONFIG_PATH = "getLatest";
	public static final String PLATFORM = "Android";

	/**
	 * SDK_VERSION and SDK_BUILD_NUMBER are strings, so they are compared as text, not as numbers.
	 */
	public static final String SDK_VERSION = "2.2";
	public static final String SDK_BUILD_NUMBER = "403"; 
	
	public static final String TERMS_API_NAME = "TermsAPI";
	public static final String TERMS_API_VERSION = "1.2";
	
	// Minimum age used when the stored terms config does not specify one
	public static final int GLOBAL_MINIMUM_AGE = 13;
	
	// Number of seconds of lockdown after a failed age check,
	// used when the stored terms config does not specify one
	public static final int GLOBAL_DEFAULT_WAIT_TIME_SECONDS = 600;

}
