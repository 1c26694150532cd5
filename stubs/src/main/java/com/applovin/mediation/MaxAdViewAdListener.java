/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);
    void onAdCollapsed(MaxAd ad);
}
