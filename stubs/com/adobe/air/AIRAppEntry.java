// Stand-in for the Adobe AIR runtime's host activity (com.adobe.air, not served): the activity
// the extensions run in; it hands its results and state changes to AndroidActivityWrapper.
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

public class AIRAppEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidActivityWrapper.attach(this);
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidActivityWrapper.GetAndroidActivityWrapper().onStateChanged(AndroidActivityWrapper.ActivityState.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AndroidActivityWrapper.GetAndroidActivityWrapper().onStateChanged(AndroidActivityWrapper.ActivityState.PAUSED);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        AndroidActivityWrapper.GetAndroidActivityWrapper().onConfigurationChanged(config);
    }
}
