/*
 * Bridges push registration between Unity and Google Play services. register stores the sender id
 * in the static AppId and checks Play services, then starts RegistrationIntentService, which reads
 * AppId to request a token. Results from that service and from MyGcmListenerService return to
 * Unity through sendUnityMessage.
 */
package com.eldatec.googlecloudmessaging;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

public class GoogleCloudMessagingPlugin
{
	public static String AppId;
    private static final String _listenerId = "GoogleCloudMessagingListener";

    private static boolean checkPlayServices(Activity activity)
    {
        int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (statusCode != ConnectionResult.SUCCESS)
        {
            // Missing or outdated Play services make register return silently, with no message to
            // Unity.
            return false;
        }

        return true;
    }

    public static void sendUnityMessage(String message, String data)
    {
        UnityPlayer.UnitySendMessage(_listenerId, message, data);
    }

    public void register(String id)
    {
        AppId = id;
        Activity activity = UnityPlayer.currentActivity;

        if (!checkPlayServices(activity))
        {
            return;
        }

        activity.startService(new Intent(activity, RegistrationIntentService.class));
    }
}
