/*
 * Posts a notification that a new version exists. Tapping it opens MainActivity with the
 * update_version extra set, and the notification clears itself when tapped.
 */
package com.dalrador.phoneassistance.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalrador.phoneassistance.MainActivity;
import com.dalrador.phoneassistance.R;

public class ManageNotification {
	/**
	 * Because the id is fixed, a repeated call replaces the earlier notification instead of adding
	 * another.
	 */
	private static final int ID_UPDATE_VERSION = 1;

	// 有新版本时的通知，点击进入主界面
	public static void showUpdateVersionNotification(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("update_version", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.msg_exist_new_version))
				.setContentIntent(PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.getNotification();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(ID_UPDATE_VERSION, notification);
	}
}
