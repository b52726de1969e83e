/*
 * Robolectric tests that drive the PushManager singleton against a freshly set up
 * UnityMainActivity. They check what lands in the notification manager, the alarm manager, the
 * started activities and the UnityMessages capture of messages sent to Unity. The singleton is
 * shared by every test, so any state it keeps carries from one test to the next. The static
 * isComingFromNotification flag is cleared and a new capture is opened before each test, and the
 * capture is closed after it.
 */
package com.galmetix.ironforce_push;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.galmetix.ironforce_main.UnityMainActivity;
import com.galmetix.ironforce_main.UnityMessages;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    /**
     * Collects the messages sent to Unity; sent() lists them in the order they were sent.
     */
    private UnityMessages unity;
    private UnityMainActivity activity;
    /**
     * Taken once per test instance, but it is the same singleton every time, so the tests do not
     * reset what it holds.
     */
    private final PushManager push = PushManager.getInstance();

    @Before
    public void start() {
        // The flag is static and a tapped notification sets it, so it is cleared here; otherwise a
        // tap in one test would make fetchStarterNotification report in a later one.
        UnityMainActivity.isComingFromNotification = null;
        unity = new UnityMessages();
        // setup() runs the activity through create, start and resume before each test uses the
        // push manager.
        activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Releases the capture opened in start.
        unity.close();
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AlarmManager alarms() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void registerPushCreatesTheDefaultChannelAndReportsTheSwitch() {
        // Notifications are on at this point, so this first call must create the default channel
        // and report them as enabled.
        push.registerPush();
        assertNotNull(notifications().getNotificationChannel("default_channel"));
        // Turns the app's notifications off, so the second registerPush reports DISABLED and the
        // query answers false.
        shadowOf(notifications()).setNotificationsEnabled(false);
        push.registerPush();
        push.getNotificationsEnabled();
        List<String> answers = new ArrayList<>();
        // Log calls go to Unity as OnAndroidCallLog messages between the answers; they are dropped
        // so only the answers, in their order, are compared.
        for (String message : unity.sent()) {
            if (!message.startsWith("OnAndroidCallLog")) {
                answers.add(message);
            }
        }
        assertEquals(Arrays.asList("NOTIFICATION_SETTINGS_ENABLED()", "NOTIFICATION_SETTINGS_DISABLED()",
                "GET_NOTIFICATIONS_ENABLED_RESULT(false)"), answers);
    }

    @Test
    public void aLocalNotificationFiresPostsAndOpensTheGameFromTheNotification() throws Exception {
        // 2 is also the group summary's id on a fresh install: the summary must not replace it
        push.sendLocalNotification("Come back", 4_000_000_000L, "Title", 0, 2);
        // The alarm time below shows the second argument is in seconds: 4,000,000,000 s is
        // scheduled at 4,000,000,000,000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(4_000_000_000_000L, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // Fires the alarm's PendingIntent as the system would, then runs the work it posts to the
        // main looper so the notification gets posted.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications()).getNotification(2);
        assertEquals("Title", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default_channel", posted.getChannelId());
        // Two entries: the notification under id 2 and the group summary, which has to sit under
        // another id.
        assertEquals(2, shadowOf(notifications()).size());

        // Taps the notification: it opens NotificationActivity, which starts TermsActivity and
        // finishes itself.
        posted.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        NotificationActivity tapped = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        assertTrue(tapped.isFinishing());
        assertEquals("com.galmetix.ironforce_main.TermsActivity",
                shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());

        // After the tap, this reports the tapped notification to Unity as the first message sent.
        push.fetchStarterNotification();
        String payload = unity.sent().get(0);
        assertTrue(payload.startsWith("APP_STARTING_FROM_NOTIFICATION("));
        // 31 is the length of "APP_STARTING_FROM_NOTIFICATION(". Cutting it off, together with the
        // closing ")", leaves the JSON parameters.
        JSONObject params = new JSONObject(payload.substring(31, payload.length() - 1));
        assertEquals("Title", params.getString("contentTitle"));
        // The id comes back as the string "2", not as a number.
        assertEquals("2", params.getString("notifId"));

        // Entering the foreground drops the count from 2 to 1 and sets the static foreground flag.
        push.setIsAppInForeground(1);
        assertEquals(1, shadowOf(notifications()).size());
        assertTrue(PushManager.isInForeground);
    }

    @Test
    public void notificationsAreCancelledByIdAndIncompleteOnesAreNotSet() {
        // A null message here and a time of 0 on the next line both leave nothing scheduled.
        push.sendLocalNotification(null, 100, "T", 0, 1);
        push.sendLocalNotification("x", 0, "T", 0, 2);
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        push.sendLocalNotification("a", 100, "T", 0, 3);
        push.sendLocalNotification("b", 200, "T", 0, 4);
        // Cancels only the alarm for id 3; the one for id 4 stays.
        push.cancelLocalNotification(3);
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        // After this call no alarm is left at all.
        push.cancelAllLocalNotifications(4);
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        // Nothing was tapped and the flag was cleared in start, so nothing is sent to Unity.
        push.fetchStarterNotification();
        assertTrue("not started from a notification", unity.sent().isEmpty());
    }

    @Test
    public void channelsAreEnabledUnlessBlockedMissingOrUnnamed() {
        // The assertions below show the fourth argument turns on lights and the fifth turns on
        // vibration.
        push.createNotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT, true, false);
        push.createNotificationChannel("mute", "Mute", NotificationManager.IMPORTANCE_NONE, false, false);
        NotificationChannel news = notifications().getNotificationChannel("news");
        assertTrue(news.shouldShowLights());
        assertFalse(news.shouldVibrate());
        assertTrue(push.checkNotificationChannelEnabled("news"));
        // A channel with IMPORTANCE_NONE counts as disabled, and so do a channel that was never
        // created and an empty id.
        assertFalse(push.checkNotificationChannelEnabled("mute"));
        assertFalse(push.checkNotificationChannelEnabled("nochannel"));
        assertFalse(push.checkNotificationChannelEnabled(""));
    }

    @Test
    public void thePermissionIsAskedOnlyWhileMissing() {
        // The permission is missing, so it is asked for with request code 1001.
        push.requestNotificationPermission();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        UnityMainActivity fresh = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        // Robolectric grants the permission for the whole application; after that, no request
        // reaches the newly built activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push.requestNotificationPermission();
        assertNull(shadowOf(fresh).getLastRequestedPermission());
    }

    @Test
    public void settingsOpenTheAppOrChannelPage() {
        // A null channel opens the app's notification page; a channel id opens that channel's
        // page.
        push.openDeviceNotificationSettings(null);
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.getAction());
        assertEquals(activity.getPackageName(), app.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        push.openDeviceNotificationSettings("news");
        Intent channel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("news", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void aTrackedNotificationPingsTheStoredUrl() throws Exception {
        // Capacity one: it hands the single expected query string from the server's handler thread
        // to the test.
        BlockingQueue<String> pings = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            pings.add(exchange.getRequestURI().getRawQuery());
            // 204 with a length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Map<String, String> data = new HashMap<>();
            data.put("type", "promo");
            // No URL is stored yet, so this call logs the message checked at the end and sends no
            // ping.
            PushManager.trackNotification(activity, data);
            push.storeNotifTrackingInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/track?app=1");
            // Storing null after the URL does not remove it, because the ping below still arrives
            // at the stored address.
            push.storeNotifTrackingInfo(null);
            // 0 marks the app as not in the foreground, which becomes appState=inactive in the
            // ping.
            push.setIsAppInForeground(0);
            data.put("sender", "42");
            // The second call pings: type "promo" becomes source_ref and sender "42" becomes
            // source_userId in the link parameter, which is appended after the stored app=1.
            PushManager.trackNotification(activity, data);
            // Waits up to ten seconds; a timeout gives null and fails the comparison.
            String query = pings.poll(10, TimeUnit.SECONDS);
            assertEquals("app=1&link=/?source_type=notif&source_ref=promo&source_userId=42&appState=inactive",
                    URLDecoder.decode(query, "UTF-8"));
            // Only the first message is checked: the log line from the call made before any URL
            // was stored.
            assertEquals(Collections.singletonList("OnAndroidCallLog(couldn't find stored tracking url)"), unity.sent().subList(0, 1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void notificationIdsCountUpAndRestartPastAMillion() throws Exception {
        // Clears the static counter through reflection, so the next call reads its starting value
        // from the preferences again.
        java.lang.reflect.Field counter = PushManager.class.getDeclaredField("atomicInt");
        counter.setAccessible(true);
        counter.set(null, null);
        activity.getSharedPreferences(PushManager.PREFS_NOTIFICATION_NAME, Context.MODE_PRIVATE).edit()
                .putString(PushManager.PREFS_NOTIFICATION_ID, "999999").commit();
        // Worked trace: stored 999999 gives 1000000, the next id passes a million and restarts at
        // 0, and then comes 1.
        assertEquals(Arrays.asList(1000000, 0, 1), Arrays.asList(PushManager.getNotificationID(activity),
                PushManager.getNotificationID(activity), PushManager.getNotificationID(activity)));
        assertEquals("2", activity.getSharedPreferences(PushManager.PREFS_NOTIFICATION_NAME, Context.MODE_PRIVATE)
                .getString(PushManager.PREFS_NOTIFICATION_ID, null));
        // A group's summary id stays the same across calls and is recognised as that group's
        // summary.
        int summary = PushManager.getSummaryID(activity, "group");
        assertEquals(summary, PushManager.getSummaryID(activity, "group"));
        assertTrue(PushManager.isSummaryID(activity, "group", summary));
    }

    @Test
    public void theAirEraReceiverPostsANotificationThatOpensThePackage() {
        // The extras are keyed "id", "title", "message" and "packgename", exactly as the receiver
        // reads them.
        Intent broadcast = new Intent(activity, air.com.fenraren.ironforce.PushNotificationBroadcastReceiver.class)
                .putExtra("id", 5).putExtra("title", "Hi").putExtra("message", "Body")
                .putExtra("packgename", activity.getPackageName());
        // Called directly rather than through a broadcast, so the notification is posted before
        // the asserts run.
        new air.com.fenraren.ironforce.PushNotificationBroadcastReceiver().onReceive(activity, broadcast);
        Notification posted = shadowOf(notifications()).getNotification(5);
        assertEquals("Hi", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("default_channel", posted.getChannelId());
        // The tap intent is immutable and opens TermsActivity in the given package.
        assertTrue(posted.contentIntent.isImmutable());
        assertEquals("com.galmetix.ironforce_main.TermsActivity",
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
