/* Stand-in for the Singular SDK (not served by any registry): called members only. */
package com.singular.sdk;

public class SingularAdData {
    public final String adPlatform, currency;
    public final double revenue;

    public SingularAdData(String adPlatform, String currency, double revenue) {
        this.adPlatform = adPlatform;
        this.currency = currency;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return adPlatform + " " + revenue + " " + currency;
    }
}
