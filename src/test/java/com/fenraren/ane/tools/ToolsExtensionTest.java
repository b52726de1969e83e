/*
 * Robolectric tests that load the tools extension into an AirHost and check the user-agreement
 * screen, settings and permission requests, logging, process exit and device queries. Results are
 * read from the activity's views, SharedPreferences, started intents, recorded UnityMessages
 * events and the shadow process's kill record.
 */
package com.fenraren.ane.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.galmetix.ironforce_main.UnityMessages;
import com.velteno.ironforce.android.ajagplay.AirHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsExtensionTest {
    private UnityMessages out;
    private AirHost air;

    @Before
    public void load() throws Exception {
        out = new UnityMessages();
        air = new AirHost();
        air.load(Extension.class.getName(), "any");
        // Robolectric keeps killed processes across tests. Clearing them stops a kill from an
        // earlier test from satisfying wasKilled here.
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void stop() {
        out.close();
    }

    /**
     * Looks up the view id by its name in the app's package at run time.
     */
    private View view(String id) {
        return air.activity.findViewById(air.activity.getResources().getIdentifier(id, "id", air.activity.getPackageName()));
    }

    /**
     * Agreement is a boolean under key userAgreementResult in a preferences file of the same name,
     * and false means it was never accepted.
     */
    private boolean agreed() {
        return air.activity.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).getBoolean("userAgreementResult", false);
    }

    @Test
    public void theAgreementShowsUntilOkAndIsThenAnsweredAtOnce() throws Exception {
        air.call("GetUserAgreement");
        assertEquals(View.VISIBLE, view("imageButtonOK").getVisibility());
        assertTrue(view("imageButtonOK").isShown());
        // as on a device, where the message fills the screen's width
        ((android.widget.TextView) view("textViewMsg")).setText("word ".repeat(400));
        // Idling runs layout on the long text so that widths are measured. A zero width would mean
        // a button was pushed out of view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("both buttons can be pressed", view("imageButtonOK").getWidth() > 0 && view("imageButtonNO").getWidth() > 0);
        view("imageButtonOK").performClick();
        assertTrue(agreed());
        assertFalse(view("imageButtonOK").isShown());

        air.call("GetUserAgreement");
        // The events trace the flow. 0 comes when the first call shows the screen, and 1 follows
        // after OK. The second call answers 1 at once because the stored agreement skips the
        // screen.
        assertEquals(Arrays.asList("GetUserAgreement 0", "GetUserAgreement 1", "GetUserAgreement 1"), out.events());
    }

    @Test
    public void refusingTheAgreementEndsTheProcessWithoutStoring() throws Exception {
        air.call("GetUserAgreement");
        view("imageButtonNO").performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(agreed());
    }

    @Test
    public void settingsPermissionAndExit() throws Exception {
        air.call("GotoSetting");
        Intent settings = shadowOf(air.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(air.activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        air.call("GetNotificationPermission");
        assertEquals(1, shadowOf(air.activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(air.activity).getLastRequestedPermission().requestedPermissions[0]);

        air.call("NativeLog", "hello");
        air.call("NativeLog", 5);
        // NativeLog takes a string or a number, and neither call may end the process. ExitGame
        // does end it.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        air.call("ExitGame");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void notchAndDeviceInfo() throws Exception {
        air.call("GetNotchCount");
        shadowOf(Looper.getMainLooper()).idle();
        // GetNotchCount answers by event once the looper runs. GetNotchSize returns two numbers
        // joined by a comma, both zero here.
        assertEquals(Arrays.asList("GetNotchCount 0"), out.events());
        assertEquals("0,0", air.call("GetNotchSize").toString());
        JSONObject info = new JSONObject(air.call("GetDevicesInfo").toString());
        assertEquals(android.os.Build.MODEL, info.getString("MODEL"));
    }
}
