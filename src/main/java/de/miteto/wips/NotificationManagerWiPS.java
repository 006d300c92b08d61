/*
 * Posts and clears one system notification: getInstance wraps the given Context in a new object on
 * every call, and each post or cancel fetches the NotificationManager service from that Context.
 */
package de.miteto.wips;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Shows the app's one notification, replacing what it showed before.
 */
public class NotificationManagerWiPS {

	private static final int NOTIFICATION_ID = 1;

	private final Context context;

	private NotificationManagerWiPS(Context context) {
		this.context = context;
	}

	public static NotificationManagerWiPS getInstance(Context context) {
		return new NotificationManagerWiPS(context);
	}

	public void ShowMessage(String title, String tickerText, String contentText) {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(title)
				.setTicker(tickerText)
				.setContentText(contentText)
				.build();
		// Because the id is fixed, each call replaces the notification already shown instead of
		// adding another.
		getManager().notify(NOTIFICATION_ID, notification);
	}

	public void RemoveNotification() {
		getManager().cancel(NOTIFICATION_ID);
	}

	private NotificationManager getManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
