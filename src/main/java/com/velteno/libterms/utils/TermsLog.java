package com.velteno.libterms.utils;

import android.util.Log;

/**
 * The <code>TermsLog</code> is a wrapper class to the native <code>android.util.log</code>
 * with some extra functionality and flexible logging. The calls to <code>publicAPI</code>
 * will always be logged. To log other levels than error and warning, the caller
 * will have to determine whether it will log, using its own debugOn parameter and adding
 * the boolean right before the log level. Additionally, setting the boolean <code>showThread</code>
 * as true will show the thread that is calling the method followed by the log message.  This
 * can be useful for threading.
 */
public class TermsLog {
	
	public static final String LOG_TAG = "Terms";
	
	private TermsLog() {
		// do nothing to ensure this class is not instantiated.
	}
	
	/*
	 * Info level logging that always gets displayed
	 */
	public static int publicAPI(String TAG, String msg) {
		int result = 0;
		try {
			result = Log.i(TAG, msg);
		} catch (RuntimeException e) {
			// fall back to the console when android.util.Log is unavailable
			result = printFallback(msg);
		}
		return result;
	}

	/*
	 * Verbose logging. detailed information
	 */
	public static int v(String TAG, String msg) {
		// The short forms of v, d and i pass debugon as false, so they log nothing unless the
		// caller passes true. The short forms of w and e pass true.
		return v(TAG, msg, false, false);
	}

	public static int v(String TAG, String msg, boolean debugon) {
		return v(TAG, msg, debugon, false);
	}

	public static int v(String TAG, String msg, boolean debugon,
							boolean showThread) {
		// Returns 0 when debugon is false. Otherwise it returns the value from android.util.Log or
		// from the fallback.
		int result = 0;
		if (debugon) {
			if (showThread){
				// The thread description is prefixed to the message, separated by a space.
				msg = Thread.currentThread().toString() + " " + msg;
			}
			try {
				result = Log.v(TAG, msg);
			} catch (RuntimeException e) {
				// fall back to the console when android.util.Log is unavailable
				result = printFallback(msg);
			}
		}
		return result;
	}

	/*
	 * Debugging level logging (debugging)
	 */
	public static int d(String TAG, String msg) {
		return d(TAG, msg, false, false);
	}

	public static int d(String TAG, String msg, boolean debugon) {
		return d(TAG, msg, debugon, false);
	}

	public static int d(String TAG, String msg, boolean debugon,
							boolean showThread) {
		int result = 0;
		if (debugon) {
			if (showThread){
				msg = Thread.currentThread().toString() + " " + msg;
			}
				
			try {
				result = Log.d(TAG, msg);
			} catch (RuntimeException e) {
				// fall back to the console when android.util.Log is unavailable
				result = printFallback(msg);
			}
		}
		return result;
	}

	/*
	 * Informational level logging, useful to convey information
	 */
	public static int i(String TAG, String msg) {
		return i(TAG, msg, false, false);
	}

	public static int i(String TAG, String msg, boolean debugon) {
		return i(TAG, msg, debugon, false);
	}

	public static int i(String TAG, String msg, boolean debugon,
							boolean showThread) {
		int result = 0;
		if (debugon) {
			if (showThread){
				msg = Thread.currentThread().toString() + " " + msg;
			}
				
			try {
				result = Log.i(TAG, msg);
			} catch (RuntimeException e) {
				// fall back to the console when android.util.Log is unavailable
				result = printFallback(msg);
			}
		}
		return result;
	}

	/*
	 * Warning level logging, response pattern may not be ideal
	 */
	public static int w(String TAG, String msg) {
		// Warnings are on by default and are suppressed only when the caller passes false.
		return w(TAG, msg, true, false);
	}

	public static int w(String TAG, String msg, boolean debugon) {
		return w(TAG, msg, debugon, false);
	}

	public static int w(String TAG, String msg, boolean debugon,
							boolean showThread) {
		int result = 0;
		if (debugon) {
			if (showThread){
				msg = Thread.currentThread().toString() + " " + msg;
			}
				
			try {
				result = Log.w(TAG, msg);
			} catch (RuntimeException e) {
				// fall back to the console when android.util.Log is unavailable
				result = printFallback(msg);
			}
		}
		return result;
	}

	/*
	 * Error level logging, for system errors or still recoverable errors.
	 * Indicates functionality is broken
	 */
	public static int e(String TAG, String msg) {
		// Errors are on by default and are suppressed only when the caller passes false.
		return e(TAG, msg, true, false);
	}

	public static int e(String TAG, String msg, boolean debugon) {
		return e(TAG, msg, debugon, false);
	}

	public static int e(String TAG, String msg, boolean debugon,
							boolean showThread) {
		int result = 0;
		if (debugon) {
			if (showThread){
				msg = Thread.currentThread().toString() + " " + msg;
			}
			
			try {
				result = Log.e(TAG, msg);
			} catch (RuntimeException e) {
				// fall back to the console when android.util.Log is unavailable
				result = printFallback(msg);
			}
		}
		return result;
	}

	/**
	 * The fallback prints the message without the tag or level and returns 0, the same as a
	 * suppressed call. The return value cannot tell the two apart.
	 */
	private static int printFallback(String msg) {
		//Output into the System Console
		System.out.println(msg);
		return 0;
	}

}
