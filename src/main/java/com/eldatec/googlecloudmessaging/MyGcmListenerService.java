/*
 * Handles incoming push messages. Every received bundle is forwarded to Unity as text, and when
 * the bundle has an alert string, that string is posted as a system notification. The notification
 * setup mirrors NotificationReceiver: the same icon fallback, channel creation on Android 8+,
 * launch-activity content intent and auto-cancel. It differs in using its own channel and taking
 * the id from the message text.
 */
package com.eldatec.googlecloudmessaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService
{
    private static final String REMOTE_PUSH_RECEIVED = "NotificationReceived";
    static final String CHANNEL_ID = "push_notifications";

    @Override
    public void onMessageReceived (String from, Bundle bundle)
    {
        // Sent before the alert check, so Unity hears of messages without an alert too;
        // Bundle.toString gives a debug listing of the keys.
        GoogleCloudMessagingPlugin.sendUnityMessage(REMOTE_PUSH_RECEIVED, bundle.toString());

        String message = bundle.getString("alert");
        // Without an alert key no notification is posted.
        if (message == null)
            return;
        Context appContext = getApplicationContext().getApplicationContext();
        ApplicationInfo appInfo = appContext.getApplicationInfo();
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName), PendingIntent.FLAG_IMMUTABLE);
        int icon = appContext.getResources().getIdentifier("notification_icon", "drawable", appContext.getPackageName());
        int appNameResId = appContext.getResources().getIdentifier("app_name", "string", appContext.getPackageName());

        if (icon == 0)
        {
            // Unlike NotificationReceiver, no warning is logged before this fallback.
            icon = appContext.getResources().getIdentifier("notification_icon_default", "drawable", appContext.getPackageName());
        }

        NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8+ shows only notifications posted to a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appContext.getResources().getString(appNameResId), NotificationManager.IMPORTANCE_DEFAULT));

        Notification n = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(appContext.getResources().getString(appNameResId))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true).build();


        // The text's hashCode as id makes identical alerts replace one another, e.g. the same text
        // pushed twice shows once, while different texts stack unless their hashes collide.
        nm.notify(message.hashCode(), n);
    }
}
