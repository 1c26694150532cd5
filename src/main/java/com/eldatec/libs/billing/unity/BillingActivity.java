/*
 * Unity player activity that passes activity results to the billing wrapper and forwards deep-link
 * URIs from both the launch intent and later intents. If billing is not set up yet, purchase-flow
 * results are dropped, but each drop is reported as an analytics event, limited by a counter kept
 * in shared preferences.
 */
package com.eldatec.libs.billing.unity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.SylaVex.check.CheckNotifier;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class BillingActivity extends UnityPlayerActivity
{

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Logger.log(this, "onActivityResult; requestCode=%d, resultCode=%d, data=%s",
				requestCode, resultCode, data);
		if (BillingWrapper.instance != null)
		{
			BillingWrapper.instance.handleActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Logger.warn(this, "Billing not initialized yet - ignoring activity result!");

			// Purchase flow request code
			if (requestCode == 5621)
			{
				trackNullCheckHit(resultCode);
			}
		}
	}

	private void trackNullCheckHit(int resultCode)
	{
		// Without the analytics wrapper there is nowhere to send the event, so the counter is not
		// incremented either.
		if (AnalyticsWrapper.instance == null)
		{
			return;
		}

		try
		{
			SharedPreferences pref = getSharedPreferences("_tmp_counter", MODE_PRIVATE);
			int counter = pref.getInt("nullCheckCounter", 0);
			// The check uses the value before incrementing, so events go out while the stored
			// count is 0 through 50, which allows up to 51 events.
			if (counter <= 50)
			{
				Map<String, String> args = new HashMap<>();
				args.put("resultCode", String.valueOf(resultCode));
				AnalyticsWrapper.instance.sendEvent("IAP_00_TMP_NullCheckHit", args);
			}

			SharedPreferences.Editor editor = pref.edit();
			// The counter keeps rising past the cap, so later hits stay silent; apply saves the
			// value in the background.
			editor.putInt("nullCheckCounter", ++counter).apply();
		}
		catch (Exception ignored)
		{
			Logger.warn(this, "Couldn't track null check hit");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Deep Link launches a new activity, so this method will launch on any Deep Link. If the App
		// is already running, onNewIntent will also be invoked.
		CheckNotifier.showCheckOnce(this);
		super.onCreate(savedInstanceState);

		Uri incomingUri = getIntent().getData();
		if (incomingUri != null)
		{
			DeepLinkSender.NotifyReceivedDeepLink(incomingUri);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Links delivered to the running activity are forwarded the same way as in onCreate.
		Uri incomingUri = intent.getData();
		if (incomingUri != null)
		{
			DeepLinkSender.NotifyReceivedDeepLink(incomingUri);
		}
	}
}
