package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.toDomain

/**
 * Ends a verified purchase once Google Play has its acknowledgement. A bought (or already owned)
 * product is reported as a success; a restore reports through the restore result instead.
 */
class AcknowledgementListener(
    private val isPurchaseRestore: Boolean,
    private val isAlreadyOwned: Boolean,
    private val verifier: PurchaseVerifier,
    private val purchase: GooglePurchase
) {
    fun onAcknowledged() {
        if (!isPurchaseRestore || isAlreadyOwned) {
            verifier.purchasesListener.onPurchaseSuccess(purchase.toDomain())
        }
    }

    fun onAcknowledgeFailed(responseCode: Int, message: String) {
        if (!isPurchaseRestore || isAlreadyOwned) {
            verifier.purchasesListener.onPurchaseError(
                PurchaseErrorResult(purchase.sku, PurchaseErrorType.FAILED, "Acknowledge failed with code $responseCode: $message")
            )
        }
    }
}
