/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/** As the interstitial; the reward comes before the ad is hidden, as in MAX. */
public class MaxRewardedAd extends MaxInterstitialAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) { super(adUnitId, MaxAdFormat.REWARDED); }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) { super.setListener(listener); }

    @Override
    void onHidden(MaxAd ad) {
        if (listener != null) ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward());
        super.onHidden(ad);
    }
}
