/*
 * Thin static wrapper over android.util.Log, with one method family per level. The two-argument v,
 * d, i and w overloads pass enabled=false, so they write nothing unless a caller opts in. The
 * two-argument e passes enabled=true. Every level ends in a four-argument form that returns 0 when
 * disabled and otherwise returns what Log returned. publicAPI logs at info level with no flag.
 */
package com.velteno.liboffers.utils;

import android.util.Log;

public class OffersLog {

    private OffersLog() {
    }

    /**
     * Unlike i, this has no enabled flag and always writes.
     */
    public static int publicAPI(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int v(String tag, String msg) {
        // The default enabled=false makes this call a no-op that returns 0.
        return  v(tag, msg, false, false);
    }

    public static int v(String tag, String msg, boolean enabled) {
        return  v(tag, msg, enabled, false);
    }

    public static int v(String tag, String msg, boolean enabled, boolean logThreadDetails) {
        // Stays 0 when logging is disabled, rather than the byte count that Log returns.
        int result = 0;
        if (enabled) {
            if (logThreadDetails) {
                // Prefixes the thread's toString, e.g. "Thread[main,5,main] msg", so lines from
                // different threads can be told apart.
                msg = Thread.currentThread().toString() + " " + msg;
            }
            result = Log.v(tag, msg);
        }
        return result;
    }

    public static int d(String tag, String msg) {
        return  d(tag, msg, false, false);
    }

    public static int d(String tag, String msg, boolean enabled) {
        return  d(tag, msg, enabled, false);
    }

    public static int d(String tag, String msg, boolean enabled, boolean logThreadDetails) {
        int result = 0;
        if (enabled) {
            if (logThreadDetails) {
                msg = Thread.currentThread().toString() + " " + msg;
            }
            result = Log.d(tag, msg);
        }
        return result;
    }

    public static int i(String tag, String msg) {
        return  i(tag, msg, false, false);
    }

    public static int i(String tag, String msg, boolean enabled) {
        return  i(tag, msg, enabled, false);
    }

    public static int i(String tag, String msg, boolean enabled, boolean logThreadDetails) {
        int result = 0;
        if (enabled) {
            if (logThreadDetails) {
                msg = Thread.currentThread().toString() + " " + msg;
            }
            result = Log.i(tag, msg);
        }
        return result;
    }

    public static int w(String tag, String msg) {
        return  w(tag, msg, false, false);
    }

    public static int w(String tag, String msg, boolean enabled) {
        return  w(tag, msg, enabled, false);
    }

    public static int w(String tag, String msg, boolean enabled, boolean logThreadDetails) {
        int result = 0;
        if (enabled) {
            if (logThreadDetails) {
                msg = Thread.currentThread().toString() + " " + msg;
            }
            result = Log.w(tag, msg);
        }
        return result;
    }

    public static int e(String tag, String msg) {
        // Errors default to enabled, so the two-argument e calls in DeviceUtils do reach the log.
        return  e(tag, msg, true, false);
    }

    public static int e(String tag, String msg, boolean enabled) {
        return  e(tag, msg, enabled, false);
    }

    public static int e(String tag, String msg, boolean enabled, boolean logThreadDetails) {
        int result = 0;
        if (enabled) {
            if (logThreadDetails) {
                msg = Thread.currentThread().toString() + " " + msg;
            }
            result = Log.e(tag, msg);
        }
        return result;
    }
}
