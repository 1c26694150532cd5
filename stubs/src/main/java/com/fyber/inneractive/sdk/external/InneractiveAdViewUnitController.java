/*
 * Stand-in for the Fyber Marketplace SDK (com.fyber.inneractive.sdk.external), which no registry here
 * serves: the members the older ads SDK calls. A request fills with a plain placeholder ad and
 * callbacks come on the main thread in the SDK's order.
 */
package com.fyber.inneractive.sdk.external;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private InneractiveAdViewEventsListener eventsListener;

    public InneractiveAdViewEventsListener getEventsListener() {
        return eventsListener;
    }

    public void setEventsListener(InneractiveAdViewEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /** Puts a plain grey placeholder banner into the view. */
    public void bindView(ViewGroup view) {
        View banner = new View(view.getContext());
        banner.setBackgroundColor(Color.LTGRAY);
        view.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        InneractiveAdSpot shown = spot;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (eventsListener != null) eventsListener.onAdImpression(shown);
        });
    }
}
