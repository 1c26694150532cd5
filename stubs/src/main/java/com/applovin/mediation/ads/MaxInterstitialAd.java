/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

/** Each load fills with a placeholder ad; a shown ad runs in a MaxFullscreenAdActivity of its own, as in MAX. */
public class MaxInterstitialAd {
    final String adUnitId;
    final MaxAdFormat format;
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    final Map<String, String> extraParameters = new HashMap<>();
    final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAd loaded;
    MaxAd shown;
    final Handler main = new Handler(Looper.getMainLooper());

    public MaxInterstitialAd(String adUnitId, Activity activity) { this(adUnitId, MaxAdFormat.INTERSTITIAL); }

    MaxInterstitialAd(String adUnitId, MaxAdFormat format) { this.adUnitId = adUnitId; this.format = format; }

    public void setListener(MaxAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }
    public boolean isReady() { return loaded != null; }

    /**
     * Always fills with a placeholder on the main looper, never calling onAdLoadFailed, unlike
     * MAX, whose loads can fail.
     */
    public void loadAd() {
        main.post(() -> {
            loaded = new MaxAd(adUnitId, format, null);
            if (listener != null) listener.onAdLoaded(loaded);
        });
    }

    public void showAd(String placement, Activity activity) {
        if (loaded == null) {
            if (listener != null) listener.onAdDisplayFailed(new MaxAd(adUnitId, format, placement), new MaxError(-24, "Ad not ready"));
            return;
        }
        shown = new MaxAd(adUnitId, format, placement);
        loaded = null;
        MaxFullscreenAdActivity.showing = this;
        activity.startActivity(new Intent(activity, MaxFullscreenAdActivity.class));
    }

    void onDisplayed() {
        if (listener != null) listener.onAdDisplayed(shown);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
    }

    void onHidden(MaxAd ad) {
        if (listener != null) listener.onAdHidden(ad);
    }
}
