/*
 * Bridges Unity calls to Android notification features. It reports permission and channel state
 * back to Unity through CFUtils messages, creates channels, and opens the system settings screens.
 * It schedules and cancels local notifications as AlarmManager broadcasts to
 * LocalBroadcastReceiver, and sets the launcher badge. Static helpers build JSON parameter strings
 * from message data, hand out notification ids from a counter kept in SharedPreferences, and ping
 * a stored tracking URL. The tracking URL moves from storeNotifTrackingInfo through
 * SharedPreferences into trackNotification, which also reads the isInForeground flag that
 * setIsAppInForeground writes. Most methods take their context from UnityMainActivity.appContext,
 * so it must be set before they are called.
 */
package com.galmetix.ironforce_push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.galmetix.ironforce_main.CFUtils;
import com.galmetix.ironforce_main.UnityMainActivity;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    public static final String TAG = "PushManager";
    /**
     * Caches the result of getCanSendUserToSettings: checkedCanSend records whether the lookup has
     * run and canSend holds its answer, for the life of this instance.
     */
    private Boolean checkedCanSend = false;
    private Boolean canSend = false;
    public static final String PREFS_NAME = "UrlPrefFile";
    public static final String PREFS_KEY = "trackUrl";
    public static final String PREFS_NOTIFICATION_NAME = "notifIdsFile";
    public static final String PREFS_NOTIFICATION_ID = "notificationId";

    private static PushManager _instance;
    /**
     * In-memory id counter, seeded from SharedPreferences on the first getNotificationID call and
     * shared by every later call in the process.
     */
    private static AtomicInteger atomicInt;
    /**
     * One worker thread, so tracking pings run one at a time, in the order they were submitted.
     */
    private static final ExecutorService trackingExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set by setIsAppInForeground and read by trackNotification to choose the appState value.
     */
    static public boolean isInForeground = false;

    /**
     * Creates the single instance lazily on first use; later calls return the same object, so the
     * canSend cache persists between calls.
     */
    static public PushManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new PushManager();
        }
        return _instance;
    }

    public void registerPush() {

        try {
            Log.e("registerPush", "start ");
            Context appContext = UnityMainActivity.appContext;
            // Unity receives the enabled or disabled message before the default channel is
            // created, so the reported state does not depend on that channel.
            if(NotificationManagerCompat.from(appContext).areNotificationsEnabled()){
                CFUtils.SendMsg2Unity("NOTIFICATION_SETTINGS_ENABLED", "");
            } else {
                CFUtils.SendMsg2Unity("NOTIFICATION_SETTINGS_DISABLED", "");
            }
            // 创建通知渠道（仅Android 8.0+需要）
            PushManager.createNotificationChannel(UnityMainActivity.appContext);

            // 检查通知开关状态
            CFUtils.logToUnity("NotificationManagerCompat.from(appContext).areNotificationsEnabled()" + NotificationManagerCompat.from(appContext).areNotificationsEnabled());
            Log.e("registerPush", "end ");
        } catch (Exception e) {
            Log.e("firebase", "error", e);
        }
        // Outside the try block, so Unity gets this message even when the steps above threw and
        // only the error was logged.
        CFUtils.SendMsg2Unity("OnAndroidCallLog", "registerPush Succed!!!!!!!!!!!!!!");
    }


    /**
     * 请求通知权限（适配Android 13+）
     */
    public void requestNotificationPermission() {
        // Below API 33 the method does nothing, and on 33+ it asks only when the permission is not
        // yet granted; the answer goes to UnityMainActivity.mainActivity, not to this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(UnityMainActivity.appContext,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // 请求权限（请求码：1001）
                ActivityCompat.requestPermissions(UnityMainActivity.mainActivity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1001);
            }
        }
    }

    // 创建默认通知渠道
    public static void createNotificationChannel(Context context) {
        // Creating a channel whose id already exists does not add a second one, so calling this on
        // every registerPush is harmless. The id "default_channel" is the one
        // sendLocalNotification puts into its alarm extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "default_channel";
            String name = "General Notifications";
            String description = "General notification channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Below O the channelId argument is not used.
     */
    @SuppressLint("UseRequiresApi")
    public Boolean checkNotificationChannelEnabled(String channelId) {
        // also called on API < O devices, to check state of notifications directly in settings
        Boolean b = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later an empty channel id counts as disabled. Below O there are no
            // channels, so the app-wide switch decides.
            // A channel that does not exist counts as disabled.
            NotificationChannel channel = TextUtils.isEmpty(channelId) ? null : ((NotificationManager) UnityMainActivity.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId);
            b = channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } else {
                b = NotificationManagerCompat.from(UnityMainActivity.appContext).areNotificationsEnabled();
        }

        try {
            return b.booleanValue();
        } catch (Exception e){
            CFUtils.logToUnity("unable to return value for channel enabled");
            return false;
        }
    }


    @SuppressLint("UseRequiresApi")
    public void createNotificationChannel(String id, String name, int importance, boolean lightsEnabled, boolean vibrationEnabled) {
        // notifications channels only available for API >= O devices
        CFUtils.logToUnity("start storing notif tracking");
        // Lights and vibration are set on the channel before it is registered, because Android
        // ignores later changes to those settings once the channel exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) UnityMainActivity.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel nc = new NotificationChannel(id, name, importance);
            nc.enableLights(lightsEnabled);
            nc.enableVibration(vibrationEnabled);
            notificationManager.createNotificationChannel(nc);
        } else {
            CFUtils.logToUnity("Notification channels available only on Android API >= 26");
        }
    }

    public void storeNotifTrackingInfo(String url) {

        CFUtils.logToUnity("start storing notif tracking");
        // A null url leaves any previously stored URL in place. commit writes synchronously, so
        // the value is on disk before trackNotification may read it.
        if(url != null) {
            SharedPreferences prefs = UnityMainActivity.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_KEY, url);
            editor.commit();
        } else {
            CFUtils.logToUnity("url tracking is null || no arguments providing to store tracking url");
        }
    }

    public boolean getCanSendUserToSettings() {
        // Checks once whether any activity resolves ACTION_NOTIFICATION_LISTENER_SETTINGS; later
        // calls return the cached answer without querying the PackageManager again.
        if(!checkedCanSend) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            PackageManager manager = UnityMainActivity.appContext.getPackageManager();
            canSend = intent.resolveActivity(manager) != null;
            checkedCanSend = true;
        }

        try {
            return canSend.booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void openDeviceNotificationSettings(String alternativeValue) {
        Context context = UnityMainActivity.appContext;
        Intent intent = new Intent();

        // Greater than N_MR1 means API 26+, where channels exist. A non-null alternativeValue is
        // used as a channel id to open that channel's own settings page; otherwise the app-level
        // page opens.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

            if (alternativeValue != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, alternativeValue);
            } else {
                // App package settings
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            }
        } else {
            // App package settings
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // Before API 26 the package and uid are passed through the plain "app_package" and
            // "app_uid" extras rather than the Settings constants.
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }

        try {
            // NEW_TASK is required because the activity is started from an application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG,"跳转设置失败", e);
        }

    }

    /**
     * 检查通知是否已启用
     * 通过Unity消息返回结果
     */
    public void getNotificationsEnabled() {
        // Unity receives the strings "true" or "false", not a boolean.
        boolean enabled = NotificationManagerCompat.from(UnityMainActivity.appContext).areNotificationsEnabled();

        CFUtils.SendMsg2Unity("GET_NOTIFICATIONS_ENABLED_RESULT",
                enabled ? "true" : "false");
    }

    /**
     * Despite its name, this cancels only the alarm with request code notifId, exactly like
     * cancelLocalNotification. AlarmManager matches alarms by request code and intent filter while
     * ignoring extras, so this bare intent cancels the alarm that sendLocalNotification set with
     * the same id.
     */
    public void cancelAllLocalNotifications(int notifId) {
        Context context = UnityMainActivity.appContext;
        int notificationId = notifId;
        Intent intent = new Intent(context, LocalBroadcastReceiver.class);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 (API 31) and later require an explicit mutability flag on a PendingIntent, so
        // FLAG_IMMUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pending = PendingIntent.getBroadcast(context, notificationId, intent, flags);

        // Cancel Pending intent
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
    }

    public void cancelLocalNotification(int notifId) {
        Context context = UnityMainActivity.appContext;
        int notificationId = notifId;
        Intent intent = new Intent(context, LocalBroadcastReceiver.class);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pending = PendingIntent.getBroadcast(context, notificationId, intent, flags);

        // Cancel Pending intent
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
    }

    public void fetchStarterNotification() {
        // A null Boolean is treated as false and written back, so the unboxing on the next line
        // cannot throw.
        if(UnityMainActivity.isComingFromNotification == null)
        {
            Log.e(PushManager.TAG,"fetchStarterNotificationFunction called before NotificationActivity was created - not supposed to happen");
            UnityMainActivity.isComingFromNotification = false;
        }
        if(UnityMainActivity.isComingFromNotification) {
            // Unity gets an empty string when the launch came from a notification but no
            // parameters were stored.
            String params = UnityMainActivity.notifParams != null? UnityMainActivity.notifParams : "";
            Log.d(PushManager.TAG,"coming from notif :" + params);
            CFUtils.SendMsg2Unity("APP_STARTING_FROM_NOTIFICATION", params);
        } else {
            Log.d(PushManager.TAG,"not coming from notif");
        }
    }

    /**
     * Any non-zero value means foreground; for example 1 sets isInForeground to true and 0 sets it
     * to false.
     */
    public void setIsAppInForeground(int isActive) {
        if (isActive != 0) {
            try {
                // Runs only when coming to the foreground. An IllegalStateException from
                // MultiMsgNotification is logged and does not stop the flag update below.
                MultiMsgNotification.Instance(UnityMainActivity.appContext).remove();
            } catch (IllegalStateException e) {
                Log.e(PushManager.TAG, "setIsAppInForeground: " + e);
            }
        }
        isInForeground = isActive != 0;
        Log.d(PushManager.TAG, "setIsAppInForeground: " + isInForeground);

    }

    public void sendLocalNotification(String text, long triggerTime, String title, int appIconId, int notifId) {
        String contentText = text;
        // Nothing is scheduled when text is null or triggerTime is zero or negative; a null title
        // is still accepted.
        if(contentText != null && triggerTime > 0) {
            // trigger time is given in seconds, the alarm expects milliseconds
            long triggerAtMillis = triggerTime * 1000;
            int notificationId = notifId;

            // Build alarm and pending intents
            Intent alarmIntent = new Intent(UnityMainActivity.appContext, LocalBroadcastReceiver.class);

            alarmIntent.putExtra("isLocal", true);
            alarmIntent.putExtra("contentTitle", title);
            alarmIntent.putExtra("contentText", text);
            // The extras carry the title, text, id and channel to LocalBroadcastReceiver. Because
            // notifId is also the PendingIntent request code below, each id owns one alarm slot.
            alarmIntent.putExtra("notifId", notificationId);
            alarmIntent.putExtra("android_channel_id", "default_channel");

// 设置 PendingIntent 标志
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent pending = PendingIntent.getBroadcast(UnityMainActivity.appContext, notificationId, alarmIntent, flags);

            AlarmManager alarmManager = (AlarmManager) UnityMainActivity.appContext.getSystemService(Context.ALARM_SERVICE);

            // Cancel existing alarm
            alarmManager.cancel(pending);
            // Set alarm
            alarmManager.setAndAllowWhileIdle(0, triggerAtMillis, pending);
            Log.d(TAG, "Local notification scheduled: " + triggerAtMillis);
        }
        else {
            Log.d(TAG, "cannot set local notification, not enough params");
        }

    }

    public void setBadgeNb(int badgeNumber) {
        int badgeCount = badgeNumber;

        // Zero is only logged; execution continues and the badge is cleared below.
        if (badgeNumber == 0) {
            Log.e(TAG, "No badge number provided. Cannot set badge number.");
        }

        // Negative counts are clamped, so -3 becomes 0 and removes the badge rather than setting
        // it.
        if (badgeCount < 0)
            badgeCount = 0;
        // Get context
        Context context = UnityMainActivity.appContext;
        if (badgeCount == 0) {
            // Clear notification number
            ShortcutBadger.removeCount(context);
        } else {
            // Set notification number
            ShortcutBadger.applyCount(context, badgeCount);
        }
    }

    /**
     * Pings only after storeNotifTrackingInfo has saved a URL. The request runs on a shared
     * single-thread executor so the caller is not blocked.
     */
    public static void trackNotification(Context context, Map<String, String> remoteData) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String urlTracking = prefs.getString(PREFS_KEY, null);
       if(urlTracking != null) {
           String sourceType = remoteData.get("type");
           String sourceRef = remoteData.get("sender");
           String category = remoteData.get("android_channel_id");
           String trackingId = remoteData.get("trackingId");

           // A null "type" value is concatenated as the text "null". For example, type "chat",
           // sender "42", foreground, no channel and no trackingId give
           // /?source_type=notif&source_ref=chat&source_userId=42&appState=active.
           String link = "/?source_type=notif&source_ref=" + sourceType;
           if(sourceRef != null) {
               link += "&source_userId=" + sourceRef;
           }
           if (PushManager.isInForeground) {
               link += "&appState=active";
           } else {
               link += "&appState=inactive";
           }
           if(category != null) {
               link += "&category=" + category;
           }
           if(trackingId != null) {
               link += "&trackingId=" + trackingId;
           }
           try {
               // The whole link is encoded and attached as a single "link" parameter, appended
               // with "&", so the stored URL is expected to already have a query part. If encoding
               // fails, the method returns without pinging.
               String encoded = URLEncoder.encode(link, "UTF-8");
               urlTracking += "&link=" + encoded;
           } catch (Exception e) {
               e.printStackTrace();
               return;
           }
           trackingExecutor.execute(new PingUrlTask(urlTracking));

       } else {
           CFUtils.logToUnity("couldn't find stored tracking url");
       }
    }

    public static String getParametersFromMessage(Map<String, String> remoteData) {
        JSONObject parameters = new JSONObject();

        String paramData = remoteData.get("parameters");

        try {
            // Every map entry is copied as a string first. If "parameters" holds a JSON object,
            // the put below replaces its string copy with the parsed object. If parsing throws,
            // the catch leaves the string copy in place and the result is still returned.
            for (Map.Entry<String, String> entry : remoteData.entrySet()) {
                parameters.put(entry.getKey(), entry.getValue());
            }

            if (paramData != null) {
                JSONObject json = new JSONObject(paramData);
                parameters.put("parameters", json);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parameters.toString();
    }

    /**
     * True only when summaryTag has a stored id equal to notificationId; a missing tag gives
     * false. A stored value that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static Boolean isSummaryID(Context context, String summaryTag, int notificationId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIFICATION_NAME, Context.MODE_PRIVATE);
        String savedId = prefs.getString(summaryTag, null);
        return(savedId != null && Integer.valueOf(savedId) == notificationId);
    }

    public static int getNotificationID(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIFICATION_NAME, Context.MODE_PRIVATE);

        // Atomic integer, seeded from the last stored id
        if (atomicInt == null) {
            // With no stored id the counter starts at 1, so the first id handed out is 2.
            String savedId = prefs.getString(PREFS_NOTIFICATION_ID, null);
            if(savedId != null) {
                atomicInt = new AtomicInteger(Integer.valueOf(savedId));
            } else {
                atomicInt = new AtomicInteger(1);
            }
        }
        // The stored value is always returnID + 1. Within one process the counter continues from
        // memory, and after a restart it is reseeded from that stored value. For example, an id of
        // 5 stores "6", the next call in the same process returns 6, and the first call after a
        // restart returns 7.
        int id = atomicInt.incrementAndGet();

        SharedPreferences.Editor editor = prefs.edit();

        // Ids stay within 0..1000000. When the counter passes the limit, for example at 1000001,
        // this call returns 0, the counter is reset to 0 and "1" is stored, so the next call
        // returns 1.
        int returnID = (id <= 1000000)? id:0;
        if (returnID == 0) {
            // The counter restarts with the stored seed.
            atomicInt.set(0);
        }
        editor.putString(PREFS_NOTIFICATION_ID, Integer.toString(returnID + 1));
        editor.commit();

        return returnID;
    }

    public static int getSummaryID(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIFICATION_NAME, Context.MODE_PRIVATE);
        String savedId = prefs.getString(name, null);
        // Gives each name a fixed id. The first request takes a fresh id from getNotificationID
        // and stores it under that name in the same preferences file, and later requests return
        // the stored id unchanged.
        if(savedId != null) {
            return(Integer.valueOf(savedId));
        } else {
            int notificationId = getNotificationID(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(name, Integer.toString(notificationId));
            editor.commit();
            return notificationId;
        }
    }

    public static String getParametersFromIntent(Intent intent) {
        JSONObject parameters = new JSONObject();

        // getExtras returns null for an intent with no extras, and the keySet loop would then
        // throw a NullPointerException, which the JSONException catch does not handle.
        Bundle notifParams = intent.getExtras();
        String paramData = intent.getStringExtra("parameters");

        try {
            for (String key : notifParams.keySet()) {
                // Each extra is stored as its string form, so numbers, booleans and nested bundles
                // become text and a null value becomes "null". As in getParametersFromMessage, a
                // "parameters" extra that parses as a JSON object is then replaced by that object.
                parameters.put(key, "" + notifParams.get(key));
            }

            if (paramData != null) {
                JSONObject json = new JSONObject(paramData);
                parameters.put("parameters", json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parameters.toString();
    }


}
