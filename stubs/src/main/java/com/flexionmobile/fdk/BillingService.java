/* Stand-in for the Flexion FDK's billing service (see FLX). */
package com.flexionmobile.fdk;

import java.util.List;

public final class BillingService {
    private final FLX.Callback<PurchaseResult> purchaseListener;

    BillingService(FLX.Callback<PurchaseResult> purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /** Started, the purchase flow runs and its result reaches the service's purchase listener. */
    public final class PurchaseRequest extends FLX.Request<PurchaseRequest> {
        private final ItemDefinition definition;
        private String developerPayload = "";

        PurchaseRequest(ItemDefinition definition) {
            this.definition = definition;
        }

        public PurchaseRequest developerPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @Override
        public void start() {
            // Unlike the FDK, no purchase screen shows: success and the store's result are
            // reported at once, on the calling thread.
            super.start();
            purchaseListener.call(FLX.store.purchase(definition, developerPayload));
        }
    }

    public PurchaseRequest purchase(ItemDefinition definition) {
        return new PurchaseRequest(definition);
    }

    public void refreshItemDefinitions(List<ItemDefinition> definitions) {
        FLX.store.items(definitions);
    }
}
