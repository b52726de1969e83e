/*
 * Robolectric tests that load the game extension into an AirHost, call its functions by name, and
 * check the UnityMessages events, SharedPreferences and started activities that result. load gives
 * each test a fresh recorder and host, and stop closes the recorder. Sign-in runs in two steps:
 * the extension starts a screen for result, then the test returns a result through the shadow
 * activity. The main looper is idled after each step so that posted work runs before the
 * assertions.
 */
package com.fenraren.ane.googlegame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.galmetix.ironforce_main.OpenUDID.OpenUDIDManager;
import com.galmetix.ironforce_main.UnityMessages;
import com.velteno.ironforce.android.ajagplay.AirHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameExtensionTest {
    private UnityMessages out;
    private AirHost air;

    @Before
    public void load() throws Exception {
        out = new UnityMessages();
        air = new AirHost();
        air.load(Extension.class.getName(), "any");
        // ExtensionContext keeps the player and account in static fields, which outlive a single
        // test, so clearing them makes every test start signed out.
        ExtensionContext.player = null;
        ExtensionContext.googleSignInAccount = null;
    }

    @After
    public void stop() {
        out.close();
    }

    /**
     * ok picks RESULT_OK with the started intent echoed back as data, or RESULT_CANCELED with no
     * data. 9001 is the request code the extension must use for the sign-in screen.
     */
    private void signIn(boolean ok) throws Exception {
        air.call("signIn");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(air.activity).getNextStartedActivityForResult();
        assertEquals(9001, screen.requestCode);
        shadowOf(air.activity).receiveResult(screen.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? screen.intent : null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInThroughTheRuntimesActivityResultAndSignOut() throws Exception {
        assertEquals("false", air.call("isLogin").toString());
        signIn(true);
        assertEquals(Arrays.asList("ON_SIGN_IN_SUCCESS OK"), out.events());
        assertEquals("true", air.call("isLogin").toString());
        assertEquals("{name=Local Player, ID=local_player}", air.call("getActivePlayerName").toString());

        air.call("signOut");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", air.call("isLogin").toString());
    }

    @Test
    public void aCancelledSignInFails() throws Exception {
        signIn(false);
        assertEquals(Arrays.asList("ON_SIGN_IN_FAIL OK"), out.events());
    }

    @Test
    public void achievementsAndScoresGoToThePlayerAndTheirScreensOpen() throws Exception {
        signIn(true);
        // The second argument is a step count. 0 unlocks "first" outright, and for "steps" 7 is
        // stored. The test expects the later 10001 and -1 to leave the count at 7.
        air.call("reportAchievemnt", "first", 0);
        air.call("reportAchievemnt", "steps", 7);
        air.call("reportAchievemnt", "steps", 10001);
        air.call("reportAchievemnt", "steps", -1);
        air.call("reportScore", "board", 300);
        SharedPreferences player = air.activity.getSharedPreferences("local_play_games", Context.MODE_PRIVATE);
        assertTrue(player.getBoolean("unlocked.first", false));
        assertEquals(7, player.getInt("steps.steps", 0));
        assertEquals(300, player.getLong("score.board", 0));

        air.call("showStandardAchievements");
        air.call("showStandardLeaderboard");
        shadowOf(Looper.getMainLooper()).idle();
        // Both screens are started for result. Only the first is checked for code 5001, and the
        // set comparison accepts the two actions in either order.
        ShadowActivity.IntentForResult last = shadowOf(air.activity).getNextStartedActivityForResult();
        assertEquals(5001, last.requestCode);
        assertEquals(new java.util.HashSet<>(Arrays.asList("com.google.android.gms.games.SHOW_ACHIEVEMENTS",
                "com.google.android.gms.games.SHOW_LEADERBOARDS")), new java.util.HashSet<>(Arrays.asList(last.intent.getAction(),
                shadowOf(air.activity).getNextStartedActivityForResult().intent.getAction())));
    }

    @Test
    public void deviceToolsAnswerFromTheDevice() throws Exception {
        assertEquals("Iron Force", air.call("getAppName").toString());
        assertEquals(Build.MODEL, air.call("getBuildModel").toString());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), air.call("versionName").toString());
        // Only ranges are checked here because the CPU count and network type come from the host
        // running the test.
        assertTrue(Integer.parseInt(air.call("getCPUNumber").toString()) >= 1);
        assertTrue(Arrays.asList("0", "1", "2").contains(air.call("getNetWorkType").toString()));

        air.call("showMessageBox", "Title", "Message", "Close");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Title", shadowOf(box).getTitle().toString());
        assertEquals("Message", shadowOf(box).getMessage().toString());

        air.call("GetIDFA");
        // GetIDFA answers through an event instead of a return value, so the test polls for up to
        // 100 × 50 ms = 5 s until one arrives.
        for (int i = 0; i < 100 && out.events().isEmpty(); i++) {
            Thread.sleep(50);
        }
        String idfa = out.events().get(0);
        assertTrue(idfa, idfa.startsWith("IDFA ") && idfa.length() > "IDFA ".length());
    }

    @Test
    public void theDeviceIdIsTheSharedOpenUdidOnceStarted() throws Exception {
        // OpenUDIDManager records in a static field whether it has started. Setting it back to
        // false makes startDeviceID run again and read the value stored in openudid_prefs just
        // below.
        Field initialized = OpenUDIDManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        air.activity.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().putString("openudid", "shared-id").commit();
        // Before startDeviceID, the stored id must not come back, so getDeviceID gives the shared
        // value only after starting.
        assertFalse("shared-id".equals(air.call("getDeviceID").toString()));
        air.call("startDeviceID");
        assertEquals("shared-id", air.call("getDeviceID").toString());
    }
}
