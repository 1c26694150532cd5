/*
 * Maps each rewarded video callback onto the Unity method of the same name, on the object shared
 * with the interstitial listener. Tagged events send the tag, or an empty string when it is null;
 * the ready and failed-to-load events send an empty message.
 */
package com.eldatec.libs.ads.binding;

import com.brirarix.ads.RewardedEventListener;
import com.unity3d.player.UnityPlayer;

/**
 * Relays the rewarded video events to Unity's AdsBinding object, the placement as the message.
 */
public class AdsBindingRewardedListener implements RewardedEventListener {
    /**
     * Reusing the interstitial constant keeps both listeners pointed at one Unity object.
     */
    private static final String UNITY_OBJECT = AdsBindingInterstitialListener.UNITY_OBJECT;

    @Override
    public void onRewardedClick(String tag) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onRewardedClick", tag == null ? "" : tag);
    }

    @Override
    public void onRewardedViewStart(String tag) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onRewardedViewStart", tag == null ? "" : tag);
    }

    @Override
    public void onRewardedFinishWithNoReward(String tag) {
        // Finishing with and without a reward go to separate Unity methods, so the game tells them
        // apart by the method name, not by the message.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onRewardedFinishWithNoReward", tag == null ? "" : tag);
    }

    @Override
    public void onRewardedFinishWithReward(String tag) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onRewardedFinishWithReward", tag == null ? "" : tag);
    }

    @Override
    public void onRewardedFail(String tag) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onRewardedFail", tag == null ? "" : tag);
    }

    @Override
    public void onRewardedReady() {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onRewardedReady", "");
    }

    @Override
    public void onRewardedFailedToLoad() {
        // This event has no tag, so Unity cannot tell from the message which placement failed to
        // load.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onRewardedFailedToLoad", "");
    }
}
