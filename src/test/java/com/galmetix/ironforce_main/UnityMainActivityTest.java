/*
 * Checks UnityMainActivity as the bridge between Unity and a pluggable game SDK. The SDK class is
 * named by the 'gameSDK' meta-data, which useSdk rewrites before the activity is built. 'none', or
 * a class that cannot be loaded, leaves NoneGameSDK in place; a loaded class gets the bridge
 * calls, the lifecycle callbacks and the back key. Messages to Unity are read from the captured
 * System.out through UnityMessages, and most calls are followed by idling the main looper because
 * their effects are posted there. Further tests cover dialogs, toasts, permission requests, the
 * logo overlay, APK install, exit and restart.
 */
package com.galmetix.ironforce_main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityMainActivityTest {
    /** An SDK named by the gameSDK meta-data: records the calls it gets and takes back keys. */
    public static class RecordingSDK extends NoneGameSDK implements ILifeCycle {
        /**
         * Static so the test can read what the instance the activity creates from the class name
         * has recorded; listen() clears it before each test because it outlives them.
         */
        static final List<String> calls = new ArrayList<>();

        @Override public void Init(String a) { calls.add("Init " + a); }
        @Override public void Login(String a) { calls.add("Login " + a); }
        @Override public void Pay(String a) { calls.add("Pay " + a); }
        @Override public void ExitGame(String a) { calls.add("ExitGame " + a); }
        @Override public void Logout(String a) { calls.add("Logout " + a); }
        @Override public void SwitchAccount(String a) { calls.add("SwitchAccount " + a); }
        @Override public void TraceEvent(String k, String v) { calls.add("TraceEvent " + k + " " + v); }
        @Override public void More(String k, String v) { calls.add("More " + k + " " + v); }
        @Override public String GetVersion() { return "9.9"; }
        /**
         * Returning true takes the back key, so the activity sends nothing to Unity for it.
         */
        @Override public boolean OnBackPressed() { calls.add("back"); return true; }
        @Override public void OnStart() { calls.add("OnStart"); }
        /**
         * These callbacks record nothing, so they stay out of the asserted call order.
         */
        @Override public void OnRestart() { }
        @Override public void OnResume() { calls.add("OnResume"); }
        @Override public void OnPause() { calls.add("OnPause"); }
        @Override public void OnStop() { calls.add("OnStop"); }
        @Override public void OnDestroy() { calls.add("OnDestroy"); }
        @Override public void OnActivityResult(int req, int res, Intent data) { calls.add("OnActivityResult " + req); }
        @Override public void OnNewIntent(Intent intent) { }
        @Override public void OnSaveInstanceState(Bundle out) { }
        @Override public void OnRestoreInstanceState(Bundle in) { }
        @Override public void OnRequestPermissionsResult(int req, String[] p, int[] r) { }
        @Override public void OnConfigurationChanged(android.content.res.Configuration c) { }
    }

    private UnityMessages unity;

    @Before
    public void listen() {
        // Opened before anything else prints; stop() closes it to restore System.out.
        unity = new UnityMessages();
        RecordingSDK.calls.clear();
    }

    @After
    public void stop() {
        unity.close();
    }

    private static void useSdk(String name) {
        // The application's meta-data is null when the manifest declares none, so a Bundle is
        // created and attached first.
        Bundle meta = RuntimeEnvironment.getApplication().getApplicationInfo().metaData;
        if (meta == null) {
            meta = new Bundle();
            RuntimeEnvironment.getApplication().getApplicationInfo().metaData = meta;
        }
        meta.putString("gameSDK", name);
        // Reinstalling the package with the edited meta-data makes package manager lookups return
        // the new gameSDK value.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(packageWith(meta));
    }

    private static android.content.pm.PackageInfo packageWith(Bundle meta) {
        try {
            android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA);
            info.applicationInfo.metaData = meta;
            return info;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is expected to be present, so its absence fails the test
            // instead of being passed on as a checked exception.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs tasks due within the next two seconds, so posts with a short delay run as well as
        // those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void withoutAnSdkNamedTheGameRunsOnNoneGameSDKAndDispatchesItsEvents() {
        List<String> events = new ArrayList<>();
        // ZEventCenter is called statically, so these listeners are removed in the finally block
        // to keep later tests from recording into this list.
        ZEventFun record = ev -> events.add(ev.name);
        ZEventCenter.AddEventListener(UnityMainActivity.EV_On_Resume, record);
        ZEventCenter.AddEventListener(UnityMainActivity.EV_On_Pause, record);
        try {
            useSdk("none");
            ActivityController<UnityMainActivity> controller = Robolectric.buildActivity(UnityMainActivity.class).setup();
            UnityMainActivity activity = controller.get();
            assertEquals(activity, UnityMainActivity.unityActivity);
            // With NoneGameSDK both version getters answer '1.0.0'; setup() produced the resume
            // event and pause() the pause event, in that order.
            assertEquals("1.0.0", activity.GetGameVersion());
            assertEquals("1.0.0", activity.GetMainVersion());
            controller.pause();
            assertEquals(Arrays.asList("EV_On_Resume", "EV_On_Pause"), events);

            // A 'GameFinish' event dispatched through ZEventCenter finishes the activity.
            ZEventCenter.DispatchEvent(new ZEvent("GameFinish"));
            assertTrue(activity.isFinishing());
        } finally {
            ZEventCenter.RemoveEventListener(UnityMainActivity.EV_On_Resume, record);
            ZEventCenter.RemoveEventListener(UnityMainActivity.EV_On_Pause, record);
        }
    }

    @Test
    public void anSdkClassThatCannotBeLoadedLeavesTheGameOnNoneGameSDK() {
        // The named class does not exist: building the activity must still succeed, and the
        // version stays NoneGameSDK's '1.0.0'.
        useSdk("com.example.MissingSDK");
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        assertEquals("1.0.0", activity.GetGameVersion());
    }

    @Test
    public void theNamedSdkGetsTheBridgeCallsTheLifecycleAndTheBackKey() {
        useSdk(RecordingSDK.class.getName());
        ActivityController<UnityMainActivity> controller = Robolectric.buildActivity(UnityMainActivity.class).setup();
        UnityMainActivity activity = controller.get();
        activity.Init("i");
        activity.Login("l");
        activity.Logout("o");
        activity.Pay("p");
        activity.ExitGame("e");
        activity.SwitchAccount("s");
        activity.TraceEvent("k", "{}");
        activity.More("m", "a");
        // Idling lets bridge calls posted to the main looper reach the SDK before the back key is
        // pressed.
        idle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // Pause, stop and destroy reach the SDK as OnPause, OnStop and OnDestroy, after the
        // OnStart and OnResume that setup() produced.
        controller.pause().stop().destroy();

        assertEquals(Arrays.asList("OnStart", "OnResume", "Init i", "Login l", "Logout o", "Pay p", "ExitGame e",
                "SwitchAccount s", "TraceEvent k {}", "More m a", "back", "OnPause", "OnStop", "OnDestroy"),
                RecordingSDK.calls);
        assertEquals("9.9", activity.GetGameVersion());
        assertTrue(unity.sent().isEmpty());
    }

    @Test
    public void backKeyGoesToUnityWhenTheSdkLeavesIt() {
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        // This event has a repeat count of 1, so it must not reach Unity; only the repeat-0 press
        // that follows is sent as OSBackKeyDown.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        idle();
        assertTrue("a repeated back key is not sent", unity.sent().isEmpty());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(Arrays.asList("OSBackKeyDown()"), unity.sent());
        // Sending the key to Unity leaves the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dialogsAnswerThroughUnityOrTheirCallbackAndShowTextToasts() {
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        // The fourth argument differs between the two dialogs, and only the second one (0) is
        // checked, as not cancelable. The positive button sends OnDialogOK to Unity and the
        // negative button sends OnDialogCancel.
        activity.MakeDialog("T", "C", 1, "OK", "No");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.MakeDialog("T", "C", 0, "OK", "No");
        idle();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(second).isCancelable());
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("OnDialogOK()", "OnDialogCancel()"), unity.sent());

        List<String> answers = new ArrayList<>();
        DialogCallback callback = new DialogCallback() {
            @Override public void onConfirmed() { answers.add("confirmed"); }
            @Override public void onCancelled() { answers.add("cancelled"); }
        };
        // An empty cancel label hides the negative button; when a callback is given, the answer
        // goes to it.
        activity.AlertDialog("T", "C", callback, "Yes", "");
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(android.view.View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.AlertDialog("T", "C", callback, "Yes", "No");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("confirmed", "cancelled"), answers);

        CFUtils.ShowText("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the pending permission request as Android's permission screen does. */
    public static void answer(android.app.Activity activity, int... results) {
        // Uses the latest request so the names and request code match what the activity asked for.
        // Results pair with requestedPermissions by position, and 0 is PERMISSION_GRANTED.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        try {
            // Activity hands permission results to onRequestPermissionsResult when
            // dispatchActivityResult gets a who starting with '@android:requestPermissions:'; that
            // method is hidden, so it is called by reflection.
            java.lang.reflect.Method dispatch = android.app.Activity.class.getDeclaredMethod("dispatchActivityResult",
                    String.class, int.class, int.class, Intent.class, String.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, "@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, data, "test");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void chekPermissionsAsksForWhatIsMissingAndAnswersOnce() {
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        // Grants only ACCESS_WIFI_STATE; CAMERA and RECORD_AUDIO stay ungranted for the requests
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);

        // Everything asked for is already granted, so success is sent at once and nothing is
        // requested.
        CFUtils.ChekPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertEquals(Arrays.asList("OnPermissionSuccess(success)"), unity.sent());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Permissions are joined with CFUtils.SEPARATOR; only the two missing ones are requested,
        // in the order given.
        CFUtils.ChekPermissions(Manifest.permission.ACCESS_WIFI_STATE + CFUtils.SEPARATOR + Manifest.permission.CAMERA
                + CFUtils.SEPARATOR + Manifest.permission.RECORD_AUDIO);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
        // The first answer, with RECORD_AUDIO denied, sends fail; a second answer to the same
        // request sends nothing more, so each request is answered once.
        answer(activity, 0, PackageManager.PERMISSION_DENIED);
        answer(activity, 0, 0);
        assertEquals(Arrays.asList("OnPermissionSuccess(success)", "OnPermissionSuccess(fail)"), unity.sent());

        CFUtils.ChekPermissions(Manifest.permission.CAMERA);
        answer(activity, 0);
        // A new request that is granted in full sends success as the third message.
        assertEquals("OnPermissionSuccess(success)", unity.sent().get(2));
    }

    @Test
    public void hideLogoFadesTheLogoOutOfThePlayerAndTellsUnity() throws Exception {
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        // The player view is a private field of UnityPlayerActivity, so it is read by reflection
        // to inspect its children.
        java.lang.reflect.Field field = com.unity3d.player.UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
        field.setAccessible(true);
        UnityPlayer player = (UnityPlayer) field.get(activity);
        assertTrue("the game shows no title bar", activity.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE));
        // On start the player holds one child: the logo ImageView, with a background drawable.
        assertEquals(1, player.getChildCount());
        ImageView logo = (ImageView) player.getChildAt(0);
        assertNotNull(logo.getBackground());

        // After idling, the logo is gone from the player and Unity has received OnHideedLogo.
        activity.HideLogo();
        idle();

        assertEquals(0, player.getChildCount());
        assertEquals(Arrays.asList("OnHideedLogo()"), unity.sent());

        activity.HideLogo();
        idle();
        assertEquals("with no logo left, Unity hears at once", Arrays.asList("OnHideedLogo()", "OnHideedLogo()"), unity.sent());
    }

    @Test
    public void exitGameGoesHomeAndInstallApkOpensAnExistingFileOnly() throws Exception {
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        // A path to no file starts nothing.
        activity.installApk("/no/such.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
        File apk = File.createTempFile("update", ".apk", activity.getExternalFilesDir(null));
        activity.installApk(apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // a file:// URI would end the app on Android 7 and later; the installer gets a readable content URI
        assertEquals("content://com.velteno.ironforce.android.ajagplay.fileprovider/external_files/" + apk.getName(),
                install.getData().toString());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // ExitGame with no argument finishes the activity and starts the home screen.
        activity.ExitGame();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    @SuppressWarnings("removal")
    public void restartSchedulesTheLauncherAndEndsTheProcess() {
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        // The previous manager is restored in finally so that later tests run without this one.
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission check but turns System.exit into a SecurityException carrying
        // the status, so restart() stops here instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        String exit = null;
        try {
            activity.restart();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(previous);
        }
        // restart() reached exit with status 1, had finished the activity, and had scheduled an
        // alarm whose PendingIntent relaunches TermsActivity rather than the game activity.
        assertEquals("exit 1", exit);
        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(TermsActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
