/*
 * Checks RewardCollector's cross-promotion flow under Robolectric. Opening an advertised app that
 * is installed (the test's own package) starts its activity and broadcasts a token request to the
 * advertised side. Opening one that is absent opens a market page with a token in its referrer.
 * Rewards come back as GIVE_REWARD broadcasts, and collect() returns true only once, and only for
 * a reward whose token matches the one that was sent.
 */
package com.eldatec.libs.crossrewards.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyrator.battletanks.WarMachinesUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardCollectorTest {
    /**
     * Sends the reward broadcast to the app's own package, then drains the main looper so the
     * collector's receiver has run before the caller checks collect().
     */
    private void giveReward(Activity activity, String from, String token) {
        activity.sendBroadcast(new Intent("com.eldatec.libs.crossrewards.advertiser.perform.GIVE_REWARD")
                .setPackage(activity.getPackageName()).putExtra("from", from).putExtra("token", token));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheAdvertisedAppAndReceivesItsRewardOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RewardCollector collector = new RewardCollector(activity);
        collector.setAppId("sniper");
        // This reward arrives before any app is opened, so it has no token; the later assertFalse
        // shows that neither it nor the wrong-token reward counts.
        giveReward(activity, "tanks", null);

        collector.openAdvertisedApp(activity.getPackageName(), "tanks");
        assertEquals(WarMachinesUnityPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast is taken as the token request, and its token extra is the value the
        // reward must echo back.
        Intent ask = sent.get(sent.size() - 1);
        assertEquals("com.eldatec.libs.crossrewards.advertised.CrossRewardReceiver", ask.getComponent().getClassName());
        assertEquals("sniper", ask.getStringExtra("from"));

        giveReward(activity, "tanks", "wrong");
        assertFalse(collector.collect());
        giveReward(activity, "tanks", ask.getStringExtra("token"));
        assertTrue(collector.collect());
        // A second collect() after a successful one returns false, so each matching reward is
        // consumed once.
        assertFalse(collector.collect());
    }

    @Test
    public void opensTheStorePageWhenTheAppIsNotInstalled() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RewardCollector collector = new RewardCollector(activity);
        collector.setAppId("sniper");
        // No app with this package is installed in the test environment, so the collector opens a
        // market URI instead, with utm_source and token URL-encoded into the referrer.
        collector.openAdvertisedApp("com.example.tanks", "tanks");
        String uri = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(uri, uri.startsWith("market://details?id=com.example.tanks&referrer=utm_source%3Dsniper%26token%3D"));
    }
}
