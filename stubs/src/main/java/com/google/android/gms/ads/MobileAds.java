/*
 * Stand-in for Google Mobile Ads (play-services-ads, v19 API), which no registry here serves: the
 * members the older ads SDK calls. A load fills with a plain placeholder ad, and callbacks come on the
 * main thread in the SDK's order.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration(-1, -1);
    private static RewardedVideoAd rewardedVideoAd;

    public static void initialize(Context context) {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) rewardedVideoAd = new RewardedVideoAd();
        return rewardedVideoAd;
    }
}
