package com.velteno.liboffers.http.utils;

import java.util.concurrent.TimeUnit;

/**
 * HTTPUtils
 * <p>
 * HTTP-based utility functions that are semi-specific to this library implementation
 * </p>
 */
public class HTTPUtils
{
    // CONSTANTS
    // =========

    public static final String CACHE_CONTROL_HEADER           = "Cache-Control";
    public static final String CACHE_CONTROL_MAX_AGE_PREFIX   = "max-age=";
    public static final int    DEFAULT_NUMBER_OF_RETRIES      = 3;

    // PRIVATE METHODS
    // ===============

    private HTTPUtils() {
    }

    // PUBLIC API
    // ==========

    /**
     * extractCacheExpiryTimeFromCacheControlHeader
     * <p/>
     * Takes a cache control header and extracts an expiry time from it
     * </p>
     * @param cacheControlHeader - the content of the cache control header to parse
     * @param defaultExpiryTime  - the default expiry time to adopt if no expiry time is found in the cache control header
     * @return - either a converted number or the default expiry time if there was no max-age detected in the header
     */
    public static Long extractCacheExpiryTimeFromCacheControlHeader(String cacheControlHeader, long defaultExpiryTime) {
        // When there is no max-age directive, the default is returned as given. It should
        // therefore already be in milliseconds, like a parsed value.
        Long foundExpiryTime = defaultExpiryTime;

        // The header must not be null. Only the first max-age directive is used.
        String[] cacheControlDirectives = cacheControlHeader.split(",");

        for (String eachDirective : cacheControlDirectives) {
            // directives are usually separated by ", "
            eachDirective = eachDirective.trim();
            if (eachDirective.startsWith(CACHE_CONTROL_MAX_AGE_PREFIX)) {
                String expiryText = eachDirective.substring(eachDirective.indexOf("=") + 1);
                // Converts seconds to milliseconds, so "max-age=60" gives 60000. A value that is
                // not a number throws NumberFormatException.
                foundExpiryTime = Long.valueOf(expiryText) * TimeUnit.SECONDS.toMillis(1);
                // no need to stay in the loop...
                break;
            }
        }

        return (foundExpiryTime);
    }
}
