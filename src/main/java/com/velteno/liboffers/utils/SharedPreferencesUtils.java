/*
 * Reads and writes single boolean and String values in a named SharedPreferences file opened in
 * MODE_PRIVATE. Each method opens the file by name on every call and catches any Throwable, so
 * reads fall back to the caller's default and writes fail with only an error log.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private SharedPreferencesUtils() {
    }

    public static boolean getBoolean(Context context, final String preferenceTableName, final String preferenceId, final boolean defaultValue) {
        boolean returnValue = defaultValue;

        try {
            // MODE_PRIVATE restricts the file to this app, and the same table name reaches the
            // same file in every method.
            final SharedPreferences preferences = context.getSharedPreferences(preferenceTableName, Context.MODE_PRIVATE);
            // A key stored with another type makes getBoolean throw ClassCastException, which
            // lands in the catch and returns defaultValue.
            returnValue = preferences.getBoolean(preferenceId, defaultValue);
        }
        catch (Throwable e) {
            OffersLog.e("Offers", "Error when trying to retrieve a boolean with id " + preferenceId + " from " + preferenceTableName
                    + " in the shared preferences: " + e);
        }

        return returnValue;
    }

    public static String getString(Context context, final String preferenceTableName, final String preferenceId, final String defaultValue) {
        String returnValue = defaultValue;

        try {
            final SharedPreferences preferences = context.getSharedPreferences(preferenceTableName, Context.MODE_PRIVATE);
            // A missing key leaves defaultValue untouched, and a key of another type throws inside
            // getString and also yields defaultValue.
            if (preferences.contains(preferenceId)) {
                returnValue = preferences.getString(preferenceId, defaultValue);
            }
        }
        catch (Throwable e) {
            OffersLog.e("Offers", "Error when trying to retrieve a String with id " + preferenceId + " from " + preferenceTableName
                    + " in the shared preferences: " + e);
        }

        return returnValue;
    }

    public static void setBoolean(Context context, final String preferenceTableName, final String preferenceId, final boolean value) {
        try {
            final SharedPreferences preferences = context.getSharedPreferences(preferenceTableName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(preferenceId, value);
            // apply updates the in-memory map at once and writes to disk in the background without
            // reporting failure, so the catch covers only errors raised before that point.
            editor.apply();
            OffersLog.d("Offers", "Set boolean value " + value + " for key " + preferenceId + " and " + preferenceTableName + " in the shared preferences");
        }
        catch (Throwable e) {
            OffersLog.e("Offers", "Error when trying to set a boolean with id " + preferenceId + " for " + preferenceTableName + " in the shared preferences: " + e);
        }
    }

    public static void setString(Context context, final String preferenceTableName, final String preferenceId, final String value) {
        try {
            final SharedPreferences preferences = context.getSharedPreferences(preferenceTableName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            // Passing a null value to putString removes the key, after which getString returns the
            // caller's default.
            editor.putString(preferenceId, value);
            editor.apply();
            OffersLog.d("Offers", "Set String value " + value + " for key " + preferenceId + " and " + preferenceTableName
                    + " in the shared preferences");
        }
        catch (Throwable e) {
            OffersLog.e("Offers", "Error when trying to set a String with id " + preferenceId + " for " + preferenceTableName + " in the shared preferences: " + e);
        }
    }
}
