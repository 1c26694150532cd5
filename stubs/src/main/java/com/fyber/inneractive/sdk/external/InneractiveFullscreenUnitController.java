/*
 * Stand-in for the Fyber Marketplace SDK (com.fyber.inneractive.sdk.external), which no registry here
 * serves: the members the older ads SDK calls. A request fills with a plain placeholder ad and
 * callbacks come on the main thread in the SDK's order.
 */
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private InneractiveFullscreenAdEventsListener eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public InneractiveFullscreenAdEventsListener getEventsListener() {
        return eventsListener;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    public InneractiveFullScreenAdRewardedListener getRewardedListener() {
        return rewardedListener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener rewardedListener) {
        this.rewardedListener = rewardedListener;
    }

    /** Shows the placeholder ad to its end, then dismisses it. */
    public void show(Activity activity) {
        InneractiveAdSpot shown = spot;
        shown.consume();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (eventsListener != null) eventsListener.onAdImpression(shown);
            if (rewardedListener != null) rewardedListener.onAdRewarded(shown);
            if (eventsListener != null) eventsListener.onAdDismissed(shown);
        });
    }
}
