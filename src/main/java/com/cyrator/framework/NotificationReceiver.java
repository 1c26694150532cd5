/*
 * Turns alarm broadcasts set up by LocalNotification into visible notifications. onReceive reads
 * the message and notification_group extras and passes them to showNotification. showNotification
 * resolves the icon and app-name resources and creates the channel on Android 8 and later. It then
 * builds an auto-cancelling notification that opens the app's launch activity when tapped, and
 * posts it with the group value as its id. Failures are logged and not rethrown.
 */
package com.cyrator.framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/*
 * Processes scheduled local notifications.
 */
public class NotificationReceiver extends BroadcastReceiver
{
	/**
	 * Differs from the push service's channel id, so local and push notifications sit in separate
	 * channels.
	 */
	static final String CHANNEL_ID = "local_notifications";

	static void showNotification(Context context, String msg, int id) 
	{
		Context appContext = context.getApplicationContext();
		ApplicationInfo appInfo = appContext.getApplicationInfo();
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName), PendingIntent.FLAG_IMMUTABLE);
		int icon = appContext.getResources().getIdentifier("notification_icon", "drawable", appContext.getPackageName());
		int appNameResId = appContext.getResources().getIdentifier("app_name", "string", appContext.getPackageName());
		
		if(icon == 0)
		{
			LocalNotification.warnDefaultIcons();
			// Fallback drawable; if it is missing too, icon stays 0.
			icon = appContext.getResources().getIdentifier("notification_icon_default", "drawable", appContext.getPackageName());
		}
		
		NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8+ shows only notifications posted to a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appContext.getResources().getString(appNameResId), NotificationManager.IMPORTANCE_DEFAULT));

		Notification n = new NotificationCompat.Builder(context, CHANNEL_ID)
	    		.setSmallIcon(icon)
	    		.setContentTitle(appContext.getResources().getString(appNameResId))
	    		.setContentText(msg)
	    		.setContentIntent(contentIntent)
	    		.setPriority(NotificationCompat.PRIORITY_DEFAULT)
	    		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)				
	    		.setAutoCancel(true).build();
		
	
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 
		// Posting with an id already shown replaces that notification, e.g. two alarms both in
		// group 3 leave only the later one visible.
		nm.notify(id, n);
		
		try 
		{
			// Blocks the calling thread for five seconds after posting; onReceive runs on the main
			// thread, so the receiver does not return until then.
			Thread.sleep(5000);
		} 
		catch (InterruptedException e) 
		{
			Log.e("DEBUG", "InterruptedException ", e);
		}
	}
	   
	// Runs in the UI thread
	@Override
    public void onReceive(Context context, Intent intent) 
    {
		try 
		{
			Bundle bundle = intent.getExtras();
			// getInt yields 0 when the group extra is absent; if the intent has no extras at all,
			// the resulting NullPointerException lands in the Exception handler.
			showNotification(context, bundle.getString("alarm_message"), bundle.getInt("notification_group"));
		} 
		catch (Error e) 
		{
			Log.e("DEBUG", "showNotification ", e);
		} 
		catch (Exception e) 
		{
			Log.e("DEBUG", "showNotification ", e);
		}
    }
}
