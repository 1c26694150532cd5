/*
 * Schedules, cancels and clears Android notifications for the Unity player, always working through
 * the current Unity activity's application context. Scheduling builds a broadcast intent aimed at
 * NotificationReceiver and adds the message and grouping extras. It wraps that intent in a
 * PendingIntent keyed by reqID and hands it to AlarmManager. Cancelling rebuilds an equal
 * PendingIntent with the same reqID so AlarmManager can match and drop the alarm. The constructor
 * and NotificationReceiver both look up the notification_icon drawable and log a warning when it
 * is absent.
 */
package com.cyrator.framework;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/*
 * Handles local notifications.
 */
public class LocalNotification
{
	public LocalNotification()
	{
		// Check for the required notification icon
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		// getIdentifier returns 0 when no drawable with that name exists in the package, and that
		// is the only case that triggers the warning.
		int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
		if(iconId == 0)
			warnDefaultIcons();
	}

	/**
	 * Only logs; picking a fallback icon is left to callers such as NotificationReceiver.
	 */
	public static void warnDefaultIcons()
	{
		Log.e("ERROR", 
			"No notification icon found, using default! "+
			"Please include a resource with the ID \"notification_icon\" "+
			"with the following resolutions: "+
			"[mdpi = 48×48] [hdpi = 72×72] [xhdpi = 96×96] [xxhdpi = 144×144] [xxxhdpi = 192×192]");
	}

	public static void cancelScheduledNotification(int reqID)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		// PendingIntent matching ignores extras, so this bare intent plus the same reqID
		// identifies the alarm set by scheduleLocalNotification.
		Intent intent = new Intent(context, NotificationReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, reqID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	
	public static void clearAllNotifications()
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes notifications already posted by the app, but leaves pending alarms in place, so
		// scheduled ones still appear later.
		nm.cancelAll();
	}
	
	/**
	 * triggerAtMillis is an absolute wall-clock time in milliseconds, not a delay from now; RTC_WAKEUP
	 * wakes the device. An interval above 0 repeats every interval milliseconds, while 0 or less
	 * fires once.
	 */
	public static void scheduleLocalNotification(String msg, long triggerAtMillis, long interval, int reqID, int notification_group, String notification_tag)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
                Intent intent = new Intent(context, NotificationReceiver.class);
                intent.putExtra("alarm_message", msg);
                // The receiver uses notification_group as the notification id, so alarms in the
                // same group replace each other's visible notification.
                intent.putExtra("notification_group", notification_group);
				intent.putExtra("notification_tag", notification_tag);
                intent.putExtra("notification_isremote", false);
                
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same reqID, and AlarmManager replaces an alarm with a matching PendingIntent, so
                // reusing a reqID reschedules instead of adding an alarm.
                PendingIntent pi = PendingIntent.getBroadcast(context, reqID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                
                if(interval > 0)
                    am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, interval, pi);
                else
                    am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
	}
}
