/*
 * Static factory for a Notification.Builder; the second argument is passed as the notification
 * channel id.
 */
package net.calrinex.support.livelet.managers;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationHelper
{

	public static Notification.Builder createNotificationBuilder(Context context, String channelName)
	{
		return new Notification.Builder(context, channelName);
	}
	
}
