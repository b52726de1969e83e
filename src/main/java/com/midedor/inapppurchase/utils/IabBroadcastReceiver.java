/*
 * Reacts to a broadcast by first telling AS3 that purchases were updated, when Extension.context
 * is set, and then posting a status-bar notification. The notification's id, title, text and
 * target package all come from the intent extras, and tapping it opens that package's launch
 * activity.
 */
package com.midedor.inapppurchase.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.midedor.inapppurchase.Extension;

public class IabBroadcastReceiver extends BroadcastReceiver {

	private Notification	notification;				//通知
	private int 			id; 						//通知标识
	private String 			title; 						//通知标题
	private String 			message; 					//通知内容
	private NotificationManager notificationManager; 	//通知服务
	private String 			packgename;
	
	//获取通知消息，并创建通知

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Without an AS3 context, the event is skipped, but the notification below is still
		// posted.
		if (Extension.context != null) {
			Extension.context.dispatchStatusEventAsync("PURCHASES_UPDATED", "PURCHASES_UPDATED");
		}
		
		Bundle bundle = intent.getExtras(); //获取附加数据
		// The id serves as both the notification id and the PendingIntent request code, so a
		// broadcast with a repeated id replaces the earlier notification and updates its intent.
		id = bundle.getInt("id"); 			//获取通知标识
		title = bundle.getString("title"); 	//获取通知的标题
		message = bundle.getString("message");//获取通知的内容
		packgename = bundle.getString("packgename");
		
		//获取通知服务
		notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		
		// The icon is looked up by resource name; getIdentifier returns 0 when no such drawable
		// exists.
		int NotificationIcon = context.getResources().getIdentifier("ironforce_icon", "drawable", context.getPackageName());
		
		
		//创建通知 第一个参数为通知图标 第二个参数是通知标题 第三个参数是通知时间
		notification = new Notification(NotificationIcon, title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL; //点击自动通知消除
		notification.defaults = Notification.DEFAULT_SOUND;  //通知方式为声音
			
		//  设置打开通知内容时Activity
		Intent i = context.getPackageManager().getLaunchIntentForPackage(packgename);
		  
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //清除之前的activity
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
		// request code.
		PendingIntent contentItent = PendingIntent.getActivity(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT);//设置通知内容
		
		notification.setLatestEventInfo(context, title, message, contentItent);
		notificationManager.notify(id, notification);//发送该通知 
	}

}
