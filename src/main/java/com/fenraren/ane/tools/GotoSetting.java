/*
 * Opens the system notification settings page for the host app when called from AIR, and always
 * returns null.
 */
package com.fenraren.ane.tools;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/** Opens the app's notification settings, where GetNotificationPermission's answer can be changed. */
public class GotoSetting implements FREFunction {
    public FREObject call(FREContext context, FREObject[] freObjects) {
        Activity activity = context.getActivity();
        // The package extra picks whose settings page is shown; it is taken from the activity, so
        // it is always the host app.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        try {
            // If no activity handles the intent, startActivity throws; the error is only logged.
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("GotoSetting", "GotoSetting", e);
        }
        return null;
    }
}
