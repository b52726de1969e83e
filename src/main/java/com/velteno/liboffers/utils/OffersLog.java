/*
 * Each level has an overload chain that ends in a four-argument method: the short form fills in a
 * default condition and the middle form adds printThreadId false. The final method optionally
 * prefixes the thread, calls the matching android.util.Log method and returns its result, or 0
 * when nothing is logged or the console fallback is used. publicAPI skips the condition and always
 * writes at info level.
 */
package com.velteno.liboffers.utils;

import android.util.Log;

/**
 * General logging utility which logs to the Android log cat.
 * Errors and warnings are logged by default; debug, info and verbose
 * messages are only logged when the condition passed in is true.
 * If the Android log is unavailable, messages are printed to the console.
 */
public class OffersLog {

    private OffersLog() {
    }

    /**
     * Returns 0 so a console fallback reports the same result as a skipped message.
     */
    private static int printToConsole(final String message) {
        System.out.println(message);
        return 0;
    }

    public static int d(final String tag, final String message) {
        // The condition defaults to false, so this form writes nothing; pass true through the
        // longer overload to emit a debug line.
        return d(tag, message, false);
    }

    public static int d(final String tag, final String message, final boolean condition) {
        return d(tag, message, condition, false);
    }

    public static int d(final String tag, String message, final boolean condition, final boolean printThreadId) {
        int result = 0;
        if (condition) {
            if (printThreadId) {
                // The prefix uses Thread.toString, in a form such as Thread[main,5,main], followed
                // by a space and the message.
                message = Thread.currentThread().toString() + " " + message;
            }
            // Falls back to the console where android.util.Log is unavailable
            try {
                // Log.d returns the number of bytes written; result stays 0 if the call throws and
                // the console is used.
                result = Log.d(tag, message);
            }
            catch (final RuntimeException e) {
                printToConsole(message);
            }
        }
        return result;
    }

    public static int e(final String tag, final String message) {
        // Errors default to true, so this form always logs.
        return e(tag, message, true);
    }

    public static int e(final String tag, final String message, final boolean condition) {
        return e(tag, message, condition, false);
    }

    public static int e(final String tag, String message, final boolean condition, final boolean printThreadId) {
        int result = 0;
        if (condition) {
            if (printThreadId) {
                message = Thread.currentThread().toString() + " " + message;
            }

            try {
                result = Log.e(tag, message);
            }
            catch (final RuntimeException e) {
                // Assigning here still gives 0, the same as the other levels, since printToConsole
                // always returns 0.
                result = printToConsole(message);
            }
        }
        return result;
    }

    public static int i(final String tag, final String message) {
        // Like d, the two-argument info form defaults to false and writes nothing.
        return i(tag, message, false);
    }

    public static int i(final String tag, final String message, final boolean condition) {
        return i(tag, message, condition, false);
    }

    public static int i(final String tag, String message, final boolean condition, final boolean printThreadId) {
        int result = 0;
        if (condition) {
            if (printThreadId) {
                message = Thread.currentThread().toString() + " " + message;
            }
            try {
                result = Log.i(tag, message);
            }
            catch (final RuntimeException e) {
                printToConsole(message);
            }
        }
        return result;
    }

    /**
     * Similar to the i-based logging, but always logs.
     *
     * @param tag
     * @param message
     * @return The result of the underlying log call
     */
    public static int publicAPI(final String tag, final String message) {
        int result;
        try {
            // There is no condition or thread prefix here, so each call reaches either the log or
            // the console.
            result = Log.i(tag, message);
        }
        catch (final RuntimeException e) {
            result = printToConsole(message);
        }
        return result;
    }

    public static int v(final String tag, final String message) {
        // Verbose also defaults to false in its two-argument form.
        return v(tag, message, false);
    }

    public static int v(final String tag, final String message, final boolean condition) {
        return v(tag, message, condition, false);
    }

    public static int v(final String tag, String message, final boolean condition, final boolean printThreadId) {
        int result = 0;
        if (condition) {
            if (printThreadId) {
                message = Thread.currentThread().toString() + " " + message;
            }
            try {
                result = Log.v(tag, message);
            }
            catch (final RuntimeException e) {
                printToConsole(message);
            }
        }
        return result;
    }

    public static int w(final String tag, final String message) {
        // Warnings default to true, matching errors.
        return w(tag, message, true);
    }

    public static int w(final String tag, final String message, final boolean condition) {
        return w(tag, message, condition, false);
    }

    public static int w(final String tag, String message, final boolean condition, final boolean printThreadId) {
        int result = 0;
        if (condition) {
            if (printThreadId) {
                message = Thread.currentThread().toString() + " " + message;
            }
            try {
                result = Log.w(tag, message);
            }
            catch (final RuntimeException e) {
                printToConsole(message);
            }
        }
        return result;
    }
}
