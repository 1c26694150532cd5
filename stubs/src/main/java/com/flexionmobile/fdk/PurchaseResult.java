/* Stand-in for the Flexion FDK's purchase result (see FLX). */
package com.flexionmobile.fdk;

public final class PurchaseResult {
    private final ItemDefinition itemDefinition;
    private final PurchaseResultCode resultCode;
    private final String description;
    private final FLX.Purchase purchase;

    public PurchaseResult(ItemDefinition itemDefinition, PurchaseResultCode resultCode, String description, FLX.Purchase purchase) {
        this.itemDefinition = itemDefinition;
        this.resultCode = resultCode;
        this.description = description;
        this.purchase = purchase;
    }

    public ItemDefinition getItemDefinition() { return itemDefinition; }
    public PurchaseResultCode getResultCode() { return resultCode; }
    public String getDescription() { return description; }
    public FLX.Purchase getPurchase() { return purchase; }

    /** Tells the store the item was delivered; the stand-in's store keeps no transactions. */
    public void finishTransaction() {
    }
}
