/*
 * Exposes static entry points through which a Unity game drives one shared CrossReward. init must
 * run first, because checkHasReward, collectReward, saveValue and clearValue use the static field
 * with no null check; only getValue returns quietly when init hasn't run.
 */
package com.eldatec.libs.crossrewards.advertised_unity;

import android.content.Context;

import com.eldatec.libs.crossrewards.advertised.CrossReward;
import com.eldatec.libs.crossrewards.advertised.CrossRewardFactory;
import com.unity3d.player.UnityPlayer;

public class RewardSenderWrapper {
    final static String TARGET = "TFGCrossRewardAdvertised";

    private static com.eldatec.libs.crossrewards.advertised.CrossReward crossReward;

    public static void init(Context context, String appId, String advertiserAppId, String advertiserAppBundle) {
        // The four-argument factory constructor persists the ids, so later
        // CrossRewardFactory(Context) instances can restore them.
        CrossRewardFactory crossRewardFactory = new CrossRewardFactory(context, appId, advertiserAppId, advertiserAppBundle);
        crossReward = crossRewardFactory.create(null);
    }

    public static boolean checkHasReward() {
        return crossReward.getHasReward();
    }

    public static void collectReward() {
        crossReward.collect();
    }

    public static void saveValue(String key, String value) {
        crossReward.saveValue(value, key);
    }

    public static void getValue(String key) {
        if (crossReward == null) {
            return;
        }

        crossReward.getValue(key, new com.eldatec.libs.crossrewards.advertised.CrossReward.GetCallback() {
            @Override
            public void call(String key, String value) {
                // Sends the result as "key|value" to the getValueCallback method of the TARGET
                // GameObject; a null value becomes empty, so key "coins" yields "coins|".
                UnityPlayer.UnitySendMessage(
                        TARGET, "getValueCallback", key + "|" + (value == null ? "" : value));
            }
        });
    }

    public static void clearValue(String key) {
        crossReward.clearValue(key);
    }
}
