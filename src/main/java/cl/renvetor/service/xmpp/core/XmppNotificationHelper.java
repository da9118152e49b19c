/*
 * Shows and removes one ongoing status notification through the system NotificationManager. Both
 * methods use the same fixed id, so showing again replaces the current notification and removing
 * clears it. Failures from posting or cancelling are caught and logged, not passed to the caller.
 */
package cl.renvetor.service.xmpp.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.Log;

public class XmppNotificationHelper
{
	/**
	 * Shared by both methods: a notify with this id updates the existing notification in place
	 * instead of adding a second one.
	 */
	private static final int STATUS_NOTIFICATION_ID = 10;

	private static void removeRegistrationNotification(Context context)
	{
		Log.d("XmppNotificationHelper: removeRegistrationNotification");

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try
		{
			notificationManager.cancel(STATUS_NOTIFICATION_ID);
		} catch (Throwable th)
		{
			Log.w(th);
		}
	}

	private static void showStatusNotification(Context context, Class<?> targetScreen, int iconId, String ticker, String title, String message)
	{
		Log.d("XmppNotificationHelper: showRegistrationNotification");

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, targetScreen);
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeat calls reuse one PendingIntent, and
		// tapping the notification opens targetScreen.
		PendingIntent m_Intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notifyDetails = new Notification(iconId, ticker, 0);
		notifyDetails.setLatestEventInfo(context, title, message, m_Intent);
		// An ongoing event is not removed by the user's clear-all action, so only a cancel with
		// the same id takes it away.
		notifyDetails.flags |= Notification.FLAG_ONGOING_EVENT;

		try
		{
			notificationManager.notify(STATUS_NOTIFICATION_ID, notifyDetails);
		} catch (Throwable th)
		{
			Log.w(th);
		}
	}
}
