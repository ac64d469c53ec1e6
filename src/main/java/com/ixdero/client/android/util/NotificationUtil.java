/*
 * Posts and cancels status-bar notifications. The two resource-id overloads resolve the strings
 * and build a PendingIntent, then hand off to the string overload. That overload builds the
 * notification with getBuilder, makes a tap open the intent and dismiss the notification, and
 * posts it under the given id.
 */
package com.ixdero.client.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.ixdero.client.android.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUtil {

	static Logger log = LoggerFactory.getLogger(NotificationUtil.class);

	public static void presentNotification(Context context, int title, int text, Class intentClass, int id) {
		Resources r = context.getResources();
		presentNotification(context, r.getString(title), r.getString(text), getPendingIntent(context, intentClass), id);
	}

	/**
	 * Unlike the overload above, this one opens the given intent on top of the parent activities
	 * that the manifest declares for intentClass, so Back leads up through those parents.
	 */
	public static void presentNotification(Context context, int title, int text, Class intentClass, Intent intent, int id) {
		Resources r = context.getResources();
		presentNotification(context, r.getString(title), r.getString(text), getPendingIntent(context, intentClass, intent), id);
	}

	public static void presentNotification(Context context, String title, String message, PendingIntent pendingIntent, int id) {

		NotificationCompat.Builder builder = getBuilder(context, title, message);

		builder.setContentIntent(pendingIntent);
		// Tapping the notification removes it from the status bar.
		builder.setAutoCancel(true);
		Notification notification = builder.build();
		showNotification(context, notification, id);
	}

	public static void showNotification(Context context, Notification notification, int id) {
		NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with an id that is already shown replaces that notification instead of
		// adding a second one.
		notificationManger.notify(id, notification);
	}

	public static void cancelNotification(Context context, int notificationId) {
		log.debug("canceling notification: " + notificationId);
		NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManger.cancel(notificationId);
	}

	public static void cancelAllNotifications(Context context) {
		NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManger.cancelAll();
	}

	private static NotificationCompat.Builder getBuilder(Context c, String title, String text) {
		// The application context is used so the builder does not keep a reference to an activity.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(c.getApplicationContext());
		builder.setContentTitle(title);
		// The ticker reuses the title.
		builder.setTicker(title);
		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.ic_stat_icon_notification);

		return builder;
	}

	private static PendingIntent getPendingIntent(Context context, Class cls) {
		Intent intent = new Intent(context, cls);
		// Request code 0 with FLAG_UPDATE_CURRENT means equal intents for the same class reuse one
		// PendingIntent, whose extras are replaced by the latest ones.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent getPendingIntent(Context context, Class cls, Intent intent) {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(cls);
		stackBuilder.addNextIntent(intent);
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
