package com.galmetix.ironforce_push;

import android.app.Activity;
import android.os.Bundle;

import com.galmetix.ironforce_main.UnityMainActivity;

/**
 * Opened by a tap on a local notification: records that the app starts from a notification and
 * the notification's parameters, for PushManager.fetchStarterNotification, then hands on to the
 * game through the launcher.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityMainActivity.isComingFromNotification = true;
        UnityMainActivity.notifParams = PushManager.getParametersFromIntent(getIntent());
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
