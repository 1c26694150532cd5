/*
 * Stand-in for the Fyber Marketplace SDK (com.fyber.inneractive.sdk.external), which no registry here
 * serves: the members the older ads SDK calls. A request fills with a plain placeholder ad and
 * callbacks come on the main thread in the SDK's order.
 */
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InneractiveAdManager {
    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY));
    }

    public static void setGdprConsent(boolean consent) {
    }
}
