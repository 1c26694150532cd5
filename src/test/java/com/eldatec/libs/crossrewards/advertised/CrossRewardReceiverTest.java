/*
 * Tests the CrossReward flow that reacts to ASK_REWARD broadcasts sent to this package.
 * CrossRewardFactory builds a reward from an app id, an advertiser id and the advertiser package.
 * The listener passed to create counts requests, and collect consumes the reward. A request that
 * arrives before any reward exists must still be held once one is created.
 */
package com.eldatec.libs.crossrewards.advertised;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossRewardReceiverTest {
    private Application app;
    private int requested;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sends the broadcast to this package and idles the main looper, so the receiver handles it
     * before the next assertion.
     */
    private void ask(String from, String token) {
        app.sendBroadcast(new Intent("com.eldatec.libs.crossrewards.advertised.perform.ASK_REWARD")
                .setPackage(app.getPackageName()).putExtra("from", from).putExtra("token", token));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestFromTheAdvertiserWithANewTokenTellsTheListener() {
        CrossReward reward = new CrossRewardFactory(app, "tanks", "sniper", "com.example.sniper").create(() -> requested++);
        // A request from any id other than the advertiser's is ignored.
        ask("other", "t1");
        assertEquals(0, requested);
        ask("sniper", "t1");
        assertEquals(1, requested);
        assertTrue(reward.getHasReward());
        reward.collect();
        // After collect, repeating the same token must neither notify again nor restore the
        // reward.
        ask("sniper", "t1");
        assertEquals(1, requested);
        assertFalse(reward.getHasReward());
    }

    @Test
    public void requestBeforeTheIdsAreKnownIsReplayedAfterInit() {
        // The request arrives before any CrossReward exists, yet the reward created afterwards
        // with a null listener already holds it.
        ask("sniper", "t1");
        CrossReward reward = new CrossRewardFactory(app, "tanks", "sniper", "com.example.sniper").create(null);
        assertTrue(reward.getHasReward());
    }
}
