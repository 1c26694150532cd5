/*
 * Stand-in for Google Mobile Ads (play-services-ads, v19 API), which no registry here serves: the
 * members the older ads SDK calls. A load fills with a plain placeholder ad, and callbacks come on the
 * main thread in the SDK's order.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
