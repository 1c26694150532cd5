/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
