/*
 * Posts and removes one status-bar notification for the app from a lazily created singleton. A
 * builder set up once in the constructor carries the icon, color, title and a tap action that
 * opens MainActivity and auto-cancels. Each notify call only swaps the content text and reposts
 * under the same id.
 */
package com.evvitix.i91phone;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class PhoneNotificationManager {

	private static final String TAG = ".PhoneNotificationMngr";

	/**
	 * A fixed id means each notify replaces the shown notification, and cancel removes that same
	 * one.
	 */
	private static final int NOTIFICATION_ID = 336920;

	static PhoneNotificationManager sInstance;
	static final Object sLock = new Object();

	private Context context;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private String appName;

	public static PhoneNotificationManager getInstance(Context context) {
		synchronized(sLock) {
			if (sInstance == null) {
				sInstance =  new PhoneNotificationManager(context.getApplicationContext());
			}
			return sInstance;
		}
	}

	private PhoneNotificationManager(Context aContext) {

		Log.v(TAG, "PhoneNotificationManager initialization");

		context = aContext;

		appName = context.getResources().getString(R.string.app_name);

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Intent used if user click on notification's action
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0 and refreshes its
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_stat_notify_dnw) // small icon in status bar
		.setColor(context.getResources().getColor(R.color.primary)) // Lollipop : each notification has a color
		.setWhen(System.currentTimeMillis()) // timestamp to be shown
		.setContentTitle(appName)
		.setTicker(appName)
		.setContentIntent(contentIntent)
		.setAutoCancel(true)
		.setOngoing(false)
		.setOnlyAlertOnce(true);
	}

	public void notify(String eventInfo) {

		Log.i(TAG, "notify: " + eventInfo);

		// The builder is shared, so this text stays on it until the next call. The timestamp
		// remains the one set in the constructor.
		notificationBuilder.setContentText(eventInfo);

		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	public void cancel() {
		// Has no effect when nothing with this id is showing.
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
