/*
 * setBillingClient must run before acknowledgePurchase, because the lateinit client is read there.
 * A purchase already marked acknowledged completes at once without a Play call. Otherwise a Play
 * result of OK clears the wait kept for that purchase and reports success. Any other code hands a
 * re-call of acknowledgePurchase to RetryHelper, which reports onAcknowledgeFailed when it gives
 * up.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.google.verifier.AcknowledgementListener

/**
 * Acknowledges verified purchases with Google Play, retrying with back-off until the retries run
 * out.
 */
class PurchaseAcknowledger(private val retryHelper: RetryHelper) {

    private lateinit var billingClient: BillingClient

    fun setBillingClient(billingClient: BillingClient) {
        this.billingClient = billingClient
    }

    fun acknowledgePurchase(purchase: GooglePurchase, listener: AcknowledgementListener) {
        if (purchase.isAcknowledged) {
            listener.onAcknowledged()
            return
        }
        // The operation key includes the purchase id, so the back-off for one purchase never
        // delays another.
        val operation = "${RetryHelper.ACKNOWLEDGE_PURCHASE_OPERATION}:${purchase.id}"
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build()
        billingClient.acknowledgePurchase(params) { result ->
            Logger.log(this, "onAcknowledgePurchaseResponse resultCode: ${BillingResponse.getByCode(result.responseCode).label}")
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                retryHelper.resetWaitTime(operation)
                listener.onAcknowledged()
            } else {
                // The failure callback reports the code and debug message of the attempt that
                // reached this branch.
                retryHelper.retry(operation, { acknowledgePurchase(purchase, listener) }) {
                    listener.onAcknowledgeFailed(result.responseCode, result.debugMessage)
                }
            }
        }
    }
}
