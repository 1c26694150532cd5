/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation;

import android.content.Context;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", 728, 90);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);
    private final String label;
    private final int width, height;

    private MaxAdFormat(String label, int width, int height) { this.label = label; this.width = width; this.height = height; }

    public String getLabel() { return label; }
    public AppLovinSdkUtils.Size getSize() { return new AppLovinSdkUtils.Size(width, height); }
    /**
     * Fixed size here, with the context ignored; MAX adapts it to the screen width.
     */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) { return getSize(); }
}
