/*
 * Confirms that WarMachinesUnityPlayerActivity forwards deep links to Unity in arrival order, both
 * from the intent that launches it and from an intent delivered later to the running activity.
 */
package com.eldatec.libs.billing.unity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.cyrator.battletanks.WarMachinesUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @Test
    public void deepLinksOfTheLaunchAndOfLaterIntentsReachUnity() {
        // Other tests write to the same static list, so it is cleared first.
        UnityPlayer.messages.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WarMachinesUnityPlayerActivity.class)
                .setData(Uri.parse("battletanks://shop/gold"));
        ActivityController<WarMachinesUnityPlayerActivity> controller =
                Robolectric.buildActivity(WarMachinesUnityPlayerActivity.class, intent).setup();
        // newIntent delivers a second link to the already running activity instead of starting a
        // new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("battletanks://event/42")));
        // Only TFGDeepLinkBinding messages are compared, through the list's string form, so other
        // Unity messages do not matter.
        assertEquals("[TFGDeepLinkBinding.onDeepLinkReceived(battletanks://shop/gold), TFGDeepLinkBinding.onDeepLinkReceived(battletanks://event/42)]",
                UnityPlayer.messages.stream().filter(m -> m.startsWith("TFGDeepLinkBinding")).collect(Collectors.toList()).toString());
    }
}
