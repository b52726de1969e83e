/*
 * Holds HTTP helpers: a default retry count, and the conversion of a Cache-Control header's
 * max-age into milliseconds.
 */
package com.velteno.libterms.http.utils;

import java.util.concurrent.TimeUnit;

public class HTTPUtils
{
    public static final int DEFAULT_NUMBER_OF_RETRIES = 3;

    public static final String CACHE_CONTROL_HEADER = "Cache-Control";
    public static final String CACHE_CONTROL_MAX_AGE_PREFIX = "max-age=";

    private HTTPUtils() { }

    /**
     * Returns the first max-age directive scaled to milliseconds: for "no-cache, max-age=60" that
     * is 60 × 1000 = 60000. Without max-age it returns the default; a non-numeric value throws
     * NumberFormatException.
     */
    public static Long extractCacheExpiryTimeFromCacheControlHeader(String cacheControlHeader, long defaultCacheExpiryTime)
    {
        String[] headerArgs = cacheControlHeader.split(",");

        for (String arg : headerArgs)
        {
            arg = arg.trim();
            if (arg.startsWith(CACHE_CONTROL_MAX_AGE_PREFIX))
            {
                String maxAgeParam = arg.substring(arg.indexOf("=") + 1);
                Long maxAge = Long.valueOf(maxAgeParam) * TimeUnit.SECONDS.toMillis(1L);
                return maxAge;
            }
        }
        return defaultCacheExpiryTime;
    }
}
