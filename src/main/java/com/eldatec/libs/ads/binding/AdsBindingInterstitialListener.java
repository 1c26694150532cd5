/*
 * UnitySendMessage calls the method with the given name on that Unity object, so each method name
 * sent here must exist on the Unity side.
 */
package com.eldatec.libs.ads.binding;

import com.brirarix.ads.InterstitialEventListener;
import com.unity3d.player.UnityPlayer;

/**
 * Relays the interstitial events to Unity's AdsBinding object, the placement as the message.
 */
public class AdsBindingInterstitialListener implements InterstitialEventListener {
    /**
     * Package-private so that the rewarded listener sends to the same object.
     */
    static final String UNITY_OBJECT = "AdsBinding";

    @Override
    public void onInterstitialClick(String tag) {
        // A null tag becomes an empty string, because the message always reaches Unity as a
        // string.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onInterstitialClick", tag == null ? "" : tag);
    }

    @Override
    public void onInterstitialFail(String tag) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onInterstitialFail", tag == null ? "" : tag);
    }

    @Override
    public void onInterstitialView(String tag) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onInterstitialView", tag == null ? "" : tag);
    }

    @Override
    public void onInterstitialViewStart(String tag) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onInterstitialViewStart", tag == null ? "" : tag);
    }

    @Override
    public void onInterstitialReady() {
        // The ready event has no tag and always sends an empty message.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onInterstitialReady", "");
    }
}
