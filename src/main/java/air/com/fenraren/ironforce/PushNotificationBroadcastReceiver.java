package air.com.fenraren.ironforce;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.galmetix.ironforce_push.PushManager;

public class PushNotificationBroadcastReceiver extends BroadcastReceiver
{
	// Formal fields
	private int id;
	private String title;
	private String message;
	private String packgename;
	
	// Field for notification management
	private NotificationManager notificationManager;
	private Notification       notification;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Obtain bundle extras
		Bundle extras   = intent.getExtras();
		this.id         = extras.getInt("id");
		this.title      = extras.getString("title");
		this.message    = extras.getString("message");
		this.packgename = extras.getString("packgename");
		
		// Create or obtain the notification manager
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Create a new notification for the notification manager
		notification = new Notification(context.getResources().getIdentifier("ironforce_icon", "drawable", context.getPackageName()), title, System.currentTimeMillis());
		// Set the flags for the notification
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Set the sound for the notification
		notification.defaults = Notification.DEFAULT_SOUND;
		// Obtain the launch intent for the package
		Intent contextIntent = context.getPackageManager().getLaunchIntentForPackage(packgename);
		// Set up the flags for the intent
	    contextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // Create a pending intent from the context intent
		PendingIntent pIntent = PendingIntent.getActivity(context, id, contextIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
		// Add some additional information to the notification, on the default channel
		PushManager.createNotificationChannel(context);
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title).setContentText(message)
				.setContentIntent(pIntent).setChannelId("default_channel").build();
		// Post the notification 
		notificationManager.notify(id, notification);
	}
}
