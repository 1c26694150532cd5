package com.eldatec.googlecloudmessaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService
{
    private static final String REMOTE_PUSH_RECEIVED = "NotificationReceived";

    @Override
    public void onMessageReceived (String from, Bundle bundle)
    {
        // Unity gets the raw bundle first, so it is informed even if building the notification
        // fails.
        GoogleCloudMessagingPlugin.sendUnityMessage(REMOTE_PUSH_RECEIVED, bundle.toString());

        // Only the alert key supplies the displayed text.
        String message = bundle.getString("alert");
        Context appContext = getApplicationContext().getApplicationContext();
        ApplicationInfo appInfo = appContext.getApplicationInfo();
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName), 0);
        int icon = appContext.getResources().getIdentifier("notification_icon", "drawable", appContext.getPackageName());
        int name = appContext.getResources().getIdentifier("app_name", "string", appContext.getPackageName());

        // Unlike the local-notification path, this falls back to the default icon without logging
        // a warning.
        if (icon == 0)
        {
            icon = appContext.getResources().getIdentifier("notification_icon_default", "drawable", appContext.getPackageName());
        }

        Notification n = new NotificationCompat.Builder(appContext)
                .setSmallIcon(icon)
                .setContentTitle(appContext.getResources().getString(name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true).build();


        NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the text's hash, so identical messages replace one another and different ones
        // stack.
        nm.notify(message.hashCode(), n);
    }
}
