/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;

import java.util.HashMap;
import java.util.Map;

/** A banner view that fills each load with a plain coloured placeholder. */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public MaxAdView(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration) {
        this(adUnitId, format, com.applovin.sdk.AppLovinSdk.context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
        setBackgroundColor(Color.LTGRAY);
    }

    public void setPlacement(String placement) { this.placement = placement; }
    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }
    /**
     * Empty here; MAX banners refresh by themselves once loaded, until stopped.
     */
    public void startAutoRefresh() { }
    public void stopAutoRefresh() { }
    public void destroy() { listener = null; }

    /**
     * Always succeeds here with a placeholder and a revenue callback and no network request; MAX
     * can report onAdLoadFailed.
     */
    public void loadAd() {
        main.post(() -> {
            MaxAd ad = new MaxAd(adUnitId, format, placement);
            if (listener != null) listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }
}
