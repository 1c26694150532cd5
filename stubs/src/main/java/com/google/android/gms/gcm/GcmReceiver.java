/*
 * Stand-in for com.google.android.gms.gcm.GcmReceiver (play-services-gcm, not served): hands a
 * received GCM message to the app's service that filters com.google.android.c2dm.intent.RECEIVE.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()), 0);
        if (services.isEmpty()) return;
        Intent message = new Intent(intent).setComponent(
                new ComponentName(context, services.get(0).serviceInfo.name));
        // Started without a wake lock, unlike the library's receiver, which holds one.
        context.startService(message);
    }
}
