/*
 * Stand-in for the Fyber Marketplace SDK (com.fyber.inneractive.sdk.external), which no registry here
 * serves: the members the older ads SDK calls. A request fills with a plain placeholder ad and
 * callbacks come on the main thread in the SDK's order.
 */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    private RequestListener requestListener;
    private boolean ready;

    public void addUnitController(InneractiveUnitController controller) {
        controller.spot = this;
    }

    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void requestAd(InneractiveAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            if (requestListener != null) requestListener.onInneractiveSuccessfulAdRequest(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    void consume() {
        ready = false;
    }
}
