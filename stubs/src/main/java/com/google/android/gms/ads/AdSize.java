/*
 * Stand-in for Google Mobile Ads (play-services-ads, v19 API), which no registry here serves: the
 * members the older ads SDK calls. A load fills with a plain placeholder ad, and callbacks come on the
 * main thread in the SDK's order.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
