/*
 * Turns the callback-based receipt check into a suspending call that returns whether a Google
 * purchase's receipt is valid. A valid receipt is recorded as purchased, optionally reported as a
 * success event and handed to acknowledgement. An invalid or failed check is optionally reported
 * as an event and, outside restores, as a purchase error to the listener.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    internal val purchasesListener: PurchasesListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
) {

    suspend fun validatePurchase(
        purchase: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean,
        shouldSendAnalyticsEvents: Boolean = true
    ): Boolean =
        suspendCoroutine { continuation ->
            receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
                override fun onValidReceipt(purchase: GooglePurchase) {
                    purchasedProductsManager.addPurchase(purchase)
                    if (shouldSendAnalyticsEvents)
                        eventsSender.sendSuccessEvents(purchase, isPurchaseRestore, isAlreadyOwned)

                    // Acknowledgement is only started here; its outcome goes to
                    // AcknowledgementListener, which gets this verifier, the purchase and the
                    // restore and ownership flags.
                    purchaseAcknowledger.acknowledgePurchase(
                        purchase,
                        AcknowledgementListener(isPurchaseRestore, isAlreadyOwned, this@PurchaseVerifier, purchase)
                    )
                    // Returns true as soon as the receipt is valid, without waiting for
                    // acknowledgement to finish.
                    continuation.resume(true)
                }

                override fun onInvalidReceipt(purchase: GooglePurchase, errorCode: Int, errorMsg: String) {
                    if (shouldSendAnalyticsEvents)
                        eventsSender.sendDeniedEvent(purchase, isPurchaseRestore, isAlreadyOwned, errorCode, errorMsg)

                    // Restores report nothing to the listener, so a failed restore shows up only
                    // in events, when enabled, and in the false result.
                    if (!isPurchaseRestore)
                        purchasesListener.onPurchaseError(
                            PurchaseErrorResult(
                                purchase.sku,
                                PurchaseErrorType.RECEIPT_INVALID,
                                errorMsg
                            )
                        )
                    continuation.resume(false)
                }

                override fun onException(exception: Exception) {
                    if (shouldSendAnalyticsEvents)
                        eventsSender.sendFailedEvent(purchase, isPurchaseRestore, isAlreadyOwned, exception)

                    if (!isPurchaseRestore)
                        purchasesListener.onPurchaseError(
                            PurchaseErrorResult(
                                purchase.sku,
                                PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE,
                                exception.message ?: "Failed to verify receipt"
                            )
                        )
                    continuation.resume(false)
                }
            })
        }
}
