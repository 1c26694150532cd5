/*
 * Stand-in for Google Mobile Ads (play-services-ads, v19 API), which no registry here serves: the
 * members the older ads SDK calls. A load fills with a plain placeholder ad, and callbacks come on the
 * main thread in the SDK's order.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Plays the placeholder video to its end, grants the reward and closes. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            if (listener == null) return;
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem() {
                public String getType() {
                    return "reward";
                }

                public int getAmount() {
                    return 1;
                }
            });
            listener.onRewardedVideoAdClosed();
        });
    }
}
