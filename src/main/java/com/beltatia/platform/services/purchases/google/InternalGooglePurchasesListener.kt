/*
 * Wraps the game's listener by delegation. Each callback not overridden here goes straight
 * through. Only success and error add a record before passing the call on.
 */
package com.beltatia.platform.services.purchases.google

import com.beltatia.platform.services.purchases.Purchase
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

/**
 * Passes every Google store result on to the game's listener and records how each purchase flow
 * ended in analytics and telemetry.
 */
class InternalGooglePurchasesListener(
    private val listener: PurchasesListener,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesTelemetry: PurchasesTelemetry
) : PurchasesListener by listener {

    override fun onPurchaseSuccess(purchase: Purchase) {
        purchasesTelemetry.sendPurchaseFlowSuccessMetric(purchase.sku)
        listener.onPurchaseSuccess(purchase)
    }

    override fun onPurchaseError(result: PurchaseErrorResult) {
        // Errors go to analytics and telemetry, while successes go only to telemetry. In both
        // cases the record is sent before the game's listener runs.
        purchasesAnalytics.onPurchaseFailed(result.sku, result.type.errorCode, result.errorMessage)
        purchasesTelemetry.sendPurchaseFlowErrorMetric(result.sku, result.type.name)
        listener.onPurchaseError(result)
    }
}
