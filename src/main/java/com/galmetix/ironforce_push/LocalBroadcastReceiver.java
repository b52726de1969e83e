/*
 * Turns a flagged broadcast into a posted notification whose title, text, id and channel all come
 * from the intent's extras.
 */
package com.galmetix.ironforce_push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarm that PushManager.sendLocalNotification sets and posts its notification on the
 * channel it names, grouped under MultiMsgNotification's summary. Tapping it opens
 * NotificationActivity with the alarm's extras.
 */
public class LocalBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without isLocal set to true are ignored.
        if (!intent.getBooleanExtra("isLocal", false)) {
            return;
        }
        // notifId defaults to 0 and keys both the notification and the PendingIntent, so a later
        // alarm with the same id replaces the earlier one.
        int notifId = intent.getIntExtra("notifId", 0);
        String channelId = intent.getStringExtra("android_channel_id");
        PushManager.createNotificationChannel(context);

        // All extras are copied to the activity intent; NEW_TASK is required because a receiver's
        // context is not an activity.
        Intent open = new Intent(context, NotificationActivity.class).putExtras(intent.getExtras())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // UPDATE_CURRENT refreshes the extras of a pending intent with the same request code;
        // Android 12 and later require an explicit mutability flag, so IMMUTABLE is added there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(MultiMsgNotification.icon(context))
                .setContentTitle(intent.getStringExtra("contentTitle"))
                .setContentText(intent.getStringExtra("contentText"))
                .setContentIntent(PendingIntent.getActivity(context, notifId, open, flags))
                .setAutoCancel(true)
                .setGroup(MultiMsgNotification.GROUP)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifId, notification);
        // The summary is posted right after its child, on the same channel.
        MultiMsgNotification.Instance(context).show(channelId);
    }
}
