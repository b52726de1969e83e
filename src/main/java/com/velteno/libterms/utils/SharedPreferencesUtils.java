package com.velteno.libterms.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The <code>SharedPreferencesUtils</code> class is a utility class for setting and getting strings and booleans
 * from the Android <code>SharedPreferences</code> instance. It is a final class as no other class should subclass
 * this class.
 * 
 * For example if you want to set and get
 * a Boolean item such as whether sound is enabled or not then you can call:
 * 
 * <blockquote><pre>
 * // Sets sound enabled for preference name "GameSettings"
 * SharedPreferencesUtils.setBoolean(this, "GameSettings", "isSoundEnabled", true);
 * 
 * // Returns whether or not sound is enabled, and defaults to true.
 * SharedPreferencesUtils.getBoolean(this, "GameSettings", "isSoundEnabled", true);
 * </pre></blockquote>
 *
 * If you want to set and get strings - for example if you are saving and retrieving high scores - you can do something like:
 * 
 * <blockquote><pre>
 * // Set your high score of 12345
 * SharedPreferencesUtils.setString(this, "HighScores", "LEVEL_ONE", "12345");
 * 
 * // Retrieve your high score of 12345, and default to 0.
 * SharedPreferencesUtils.getString(this, "HighScores", "LEVEL_ONE", "0");
 * </pre></blockquote>
 */
public final class SharedPreferencesUtils {

	private static final String TAG = SharedPreferencesUtils.class
			.getSimpleName();

	private SharedPreferencesUtils() {
	}

	/**
	 * Gets the value of a String preference with the specified key. If the preference
	 * does not exist then the <em>defaultValue</em>
	 * is returned.
	 * 
	 * @param context The {@link Context} instance.
	 * @param sharedPreferencesName A {@link String} instance representing the <em>preference name</em> 
	 * for the {@link SharedPreferences} instance from which to get the string.
	 * @param preferenceId The key required to retrieve the value.
	 * @param defaultValue The value to return in case the preference does not exist.
	 * @return The preference value if it exists, or defaultValue. Logs an error
	 * and returns defaultValue if retrieval fails.
	 */
	public static String getString(Context context, String sharedPreferencesName, String preferenceId, String defaultValue) {
		// Every accessor here catches Throwable, so callers never see an exception. Reads fall
		// back to defaultValue, and failed writes are dropped after logging.
		try {
			// Preference files are opened in MODE_PRIVATE, so only this app can read them.
			SharedPreferences preferences = context.getSharedPreferences(
					sharedPreferencesName, Activity.MODE_PRIVATE);
			// A missing key returns defaultValue without reading. A stored value of another type
			// makes getString throw ClassCastException, which the catch also turns into
			// defaultValue.
			if (!preferences.contains(preferenceId))
				return defaultValue;
			else
				return preferences.getString(preferenceId, defaultValue);
		} catch (Throwable e) {
			TermsLog.e(TAG, "Error when trying to retrieve a String with id " + preferenceId + " from " 
							+ sharedPreferencesName + " in the shared preferences: " + e);
			return defaultValue;
		}
	}
	
	/**
	 * Saves the given string.
	 * 
	 * @param context The {@link Context} instance.
	 * @param sharedPreferencesName A <code>String</code> instance representing the <em>preference name</em> 
	 * for the {@link SharedPreferences} instance in which to persist the string.
	 * @param preferenceId The key required to retrieve the value.
	 * @param value The value to set the preference to.
	 */
	public static void setString(Context context, String sharedPreferencesName, String preferenceId, String value) {
		try {
			SharedPreferences preferences = context
					.getSharedPreferences(sharedPreferencesName,
							Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			editor.putString(preferenceId, value);
			// apply updates the in-memory values at once and writes to disk in the background. A
			// disk failure is not reported, so the following log means only that the edit was
			// queued.
			editor.apply();
			
			TermsLog.d(TAG, "Set String value " + value + " for key "
					+ preferenceId + " and " + sharedPreferencesName
					+ " in the shared preferences");
		} catch (Throwable e) {
			TermsLog.e(TAG, "Error when trying to set a String with id " 
					+ preferenceId + " for " + sharedPreferencesName 
					+ " in the shared preferences: " + e);
		}
	}

	/**
	 * Gets the value of a boolean preference with the specified key. If the preference
	 * does not exist then the <em>defaultValue</em>
	 * is returned.
	 * 
	 * @param context The {@link Context} instance.
	 * @param sharedPreferencesName A <code>String</code> instance representing the <em>preference name</em> 
	 * for the {@link SharedPreferences} instance from which to get the boolean.
	 * @param preferenceId The key required to retrieve the value.
	 * @param defaultValue The value to return in case the preference does not exist.
	 * @return The preference value if it exists, or defaultValue. Logs an error
	 * and returns defaultValue if retrieval fails.
	 */
	public static boolean getBoolean(Context context, String sharedPreferencesName, String preferenceId, boolean defaultValue) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					sharedPreferencesName, Activity.MODE_PRIVATE);
			// Booleans follow the same rules. A missing key gives defaultValue, and a stored value
			// that is not a boolean throws ClassCastException, which is answered with
			// defaultValue.
			return preferences.getBoolean(preferenceId, defaultValue);
		} catch (Throwable e) {
			TermsLog.e(TAG, "Error when trying to retrieve a boolean with id " 
					+ preferenceId + " from " + sharedPreferencesName 
					+ " in the shared preferences: " + e);
			return defaultValue;
		}
	}
	
	/**
	 * Sets a boolean preference for the given key.
	 * 
	 * @param context The {@link Context} instance.
	 * @param sharedPreferencesName A <code>String</code> instance representing the <em>preference name</em> 
	 * for the {@link SharedPreferences} instance in which to persist the boolean.
	 * @param preferenceId The key required to retrieve the value.
	 * @param value The value to set the preference to.
	 */
	public static void setBoolean(Context context, String sharedPreferencesName, String preferenceId, boolean value) {
		try {
			SharedPreferences preferences = context
					.getSharedPreferences(sharedPreferencesName,
							Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			editor.putBoolean(preferenceId, value);
			// As with strings, apply queues the disk write, and a failure there is not reported
			// here.
			editor.apply();
			
			TermsLog.d(TAG, "Set boolean value " + value + " for key "
					+ preferenceId + " and " + sharedPreferencesName
					+ " in the shared preferences");
		} catch (Throwable e) {
			TermsLog.e(TAG, "Error when trying to set a boolean with id " 
					+ preferenceId + " for " + sharedPreferencesName
					+ " in the shared preferences: " + e);
		}
	}
	
}
