/*
 * Shows a layout named "gapp" full-screen for a set time and then finishes itself. The display
 * time comes from the launching intent on first creation, with a default of one second, and from
 * the saved-state bundle after recreation. onSaveInstanceState writes the time back under the same
 * key. onCreate prepares the window before scheduling the finish, and the back key sends the user
 * to the home screen instead of closing the activity.
 */
package com.velteno.libterms.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velteno.libterms.utils.DeviceUtils;

import java.util.concurrent.TimeUnit;

public class GAPPActivity extends Activity {
    private static final long DEFAULT_DISPLAY_MILLIS = TimeUnit.SECONDS.toMillis(1);
    private long displayMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the stored duration is used, and scheduleFinish runs again, so the
            // full delay starts over from this point.
            displayMillis = savedInstanceState.getLong("healthAdvisoryDisplayMillis");
        } else {
            displayMillis = getIntent().getLongExtra("healthAdvisoryDisplayMillis", DEFAULT_DISPLAY_MILLIS);
        }
        setupWindow();
        scheduleFinish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("healthAdvisoryDisplayMillis", displayMillis);
        super.onSaveInstanceState(outState);
    }

    private void setupWindow() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The layout is found by name in the package from getPackageName(); a result of 0 means it
        // was not found, so creation stops here before any window setup.
        int gappLayoutRes = getBaseContext().getResources().getIdentifier("gapp", "layout", getPackageName());
        if (gappLayoutRes == 0)
            throw new IllegalStateException("Failed to obtain terms layout resource (package " + getPackageName() + ")");
        // requestFeature must be called before content is added, which is why this comes before
        // setContentView at the end of the method.
        if (getWindow().requestFeature(Window.FEATURE_ACTION_BAR)) {
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.hide();
            }
        }
        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        // The first branch sets the window-level fullscreen flag, the second sets decor-view
        // system UI flags, and when neither DeviceUtils check holds the window is left as it is.
        if (deviceUtils.isRunningOnDeviceWithLowerAPILevel(16)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (deviceUtils.isRunningOnDeviceWithMinimumAPILevel(21)) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        setContentView(gappLayoutRes);
    }

    private void scheduleFinish() {
        // The Handler is created in onCreate on the main thread, so the runnable runs there after
        // displayMillis.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishAfterDelay();
            }
        }, displayMillis);
    }

    @Override
    public void onBackPressed() {
        // Back press starts the home screen as a new task rather than finishing, so this screen
        // stays up until the timer fires.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void finishAfterDelay() {
        super.finish();
    }
}
