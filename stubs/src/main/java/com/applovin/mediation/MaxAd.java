/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

/** The placeholder ad every stand-in load fills with. */
public class MaxAd {
    private final String adUnitId, placement;
    private final MaxAdFormat format;

    public MaxAd(String adUnitId, MaxAdFormat format, String placement) {
        this.adUnitId = adUnitId; this.format = format; this.placement = placement;
    }

    public String getNetworkName() { return "AppLovin"; }
    public double getRevenue() { return 0.001; }
    public String getRevenuePrecision() { return "estimated"; }
    public String getAdUnitId() { return adUnitId; }
    public String getCreativeId() { return "placeholder"; }
    public MaxAdWaterfallInfo getWaterfall() { return new MaxAdWaterfallInfo(); }
    public MaxAdFormat getFormat() { return format; }
    public String getPlacement() { return placement; }
    public String getNetworkPlacement() { return adUnitId; }
    public String getDspName() { return null; }
    public AppLovinSdkUtils.Size getSize() { return format.getSize(); }
}
