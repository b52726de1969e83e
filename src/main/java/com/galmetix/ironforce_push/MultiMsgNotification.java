package com.galmetix.ironforce_push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The grouped notification: a summary over the local notifications posted while the game is away.
 * It is posted under its group's tag, with an id from PushManager.getSummaryID, so that it
 * replaces no local notification of the same id. Instance throws IllegalStateException without a
 * context.
 */
public class MultiMsgNotification {
    static final String GROUP = "multiMsg";

    private static MultiMsgNotification instance;
    private final Context context;

    private MultiMsgNotification(Context context) {
        this.context = context.getApplicationContext();
    }

    public static MultiMsgNotification Instance(Context context) {
        if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
            instance = new MultiMsgNotification(context);
        }
        if (instance == null) {
            throw new IllegalStateException("MultiMsgNotification needs a context");
        }
        return instance;
    }

    /** The local notifications' small icon, the app's drawable notification_icon. */
    static int icon(Context context) {
        return context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void show(String channelId) {
        Notification summary = new Notification.Builder(context, channelId)
                .setSmallIcon(icon(context))
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .build();
        manager().notify(GROUP, PushManager.getSummaryID(context, GROUP), summary);
    }

    /** Removes the summary and, with it, the notifications of its group. */
    public void remove() {
        manager().cancel(GROUP, PushManager.getSummaryID(context, GROUP));
    }
}
