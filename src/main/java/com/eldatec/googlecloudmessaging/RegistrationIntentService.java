/*
 * Fetches a push token on the IntentService worker thread for the sender id in
 * GoogleCloudMessagingPlugin.AppId. It then reports success with the token, or failure with the
 * exception message, to Unity.
 */
package com.eldatec.googlecloudmessaging;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService
{
	private static final String TAG = "RegIntentService";
	private static final String REGISTRATION_SUCCESS = "RegistrationSucceeded";
	private static final String REGISTRATION_FAIL = "RegistrationFailed";

	public RegistrationIntentService ()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		PreferenceManager.getDefaultSharedPreferences(this);

		try
		{
			// TAG is an interned string literal, so this lock serializes token requests across
			// every instance in the process.
			synchronized (TAG)
			{
				InstanceID instanceID = InstanceID.getInstance(this);
				String token = instanceID.getToken(GoogleCloudMessagingPlugin.AppId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

				GoogleCloudMessagingPlugin.sendUnityMessage(REGISTRATION_SUCCESS, token);
			}
		}
		catch (Exception e)
		{
			Log.d("ERROR", "Failed to complete token refresh", e);
			// getMessage may be null, so the failure payload can be null.
			GoogleCloudMessagingPlugin.sendUnityMessage(REGISTRATION_FAIL, e.getMessage());
		}
	}
}
