/*
 * Checks RewardSenderWrapper's static API. After init with the app id, advertiser id and
 * advertiser package, an ASK_REWARD broadcast from the advertiser makes a reward available.
 * Collecting that reward sends a GIVE_REWARD broadcast back carrying the token. A second test
 * stores, reads and clears values through the provider registered under the advertiser's
 * shared-data authority, and each read is answered to Unity by a message.
 */
package com.eldatec.libs.crossrewards.advertised_unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stubprovider.SharedDataProvider;

@RunWith(RobolectricTestRunner.class)
public class RewardSenderWrapperTest {
    private Application app;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        // init runs before each test, so both tests use the same ids and package.
        RewardSenderWrapper.init(app, "tanks", "sniper", "com.example.sniper");
    }

    @Test
    public void rewardAskedByTheAdvertiserIsCollectedOnce() {
        assertFalse(RewardSenderWrapper.checkHasReward());
        app.sendBroadcast(new Intent("com.eldatec.libs.crossrewards.advertised.perform.ASK_REWARD")
                .setPackage(app.getPackageName()).putExtra("from", "sniper").putExtra("token", "abc"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RewardSenderWrapper.checkHasReward());

        // Collecting is expected to clear the reward and broadcast GIVE_REWARD straight to the
        // advertiser package's receiver, with this app's id as from and the token that was asked
        // for.
        RewardSenderWrapper.collectReward();
        assertFalse(RewardSenderWrapper.checkHasReward());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one collectReward sent.
        Intent give = sent.get(sent.size() - 1);
        assertEquals("com.eldatec.libs.crossrewards.advertiser.perform.GIVE_REWARD", give.getAction());
        assertEquals("com.example.sniper/com.eldatec.libs.crossrewards.advertiser.RewardInformationBroadcastReceiver",
                give.getComponent().flattenToString());
        assertEquals("tanks", give.getStringExtra("from"));
        assertEquals("abc", give.getStringExtra("token"));
    }

    @Test
    public void valuesAreSavedReadAndClearedInTheAdvertisersProvider() {
        // Registers SharedDataProvider under that authority so the wrapper's reads and writes have
        // a provider to reach.
        Robolectric.setupContentProvider(SharedDataProvider.class, "com.eldatec.libs.sniper3d.shareddata");
        UnityPlayer.messages.clear();
        RewardSenderWrapper.saveValue("coins", "120");
        RewardSenderWrapper.getValue("coins");
        RewardSenderWrapper.saveValue("coins", "150");
        RewardSenderWrapper.getValue("coins");
        RewardSenderWrapper.clearValue("coins");
        RewardSenderWrapper.getValue("coins");
        // Each getValue answers with one Unity message in key|value form, in call order; after
        // clearValue the value after the separator is empty.
        assertEquals(Arrays.asList("TFGCrossRewardAdvertised.getValueCallback(coins|120)",
                "TFGCrossRewardAdvertised.getValueCallback(coins|150)",
                "TFGCrossRewardAdvertised.getValueCallback(coins|)"), UnityPlayer.messages);
    }
}
