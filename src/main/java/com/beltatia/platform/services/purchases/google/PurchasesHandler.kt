/*
 * Turns a batch of Google Play purchases into listener callbacks, analytics events and
 * verification calls. processPurchases launches a coroutine and runs processOKPurchase for each
 * purchase in the purchased state, then awaits all the results. processOKPurchase reports the
 * payment and passes the purchase to validate, which decides whether to verify it or to record it
 * straight away. The unfinished-transaction store is read and written during validate, and the
 * SKUs it holds change later decisions for non-subscription purchases.
 */
package com.beltatia.platform.services.purchases.google

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class PurchasesHandler(
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val purchaseVerifier: PurchaseVerifier,
    private val receiptVerifier: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager
) {

    /**
     * Holds ids of subscriptions that were found already verified. validate adds to it, and
     * nothing in this class reads it back.
     */
    val alreadyProcessedPurchases = mutableSetOf<String>()

    fun processPurchases(
        purchasesList: List<GooglePurchase>,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean = false
    ) {
        Logger.log(this, "handlePurchasesUpdate")
        CoroutineScope(Dispatchers.Unconfined).launch {
            // Only purchases in the purchased state (0) are processed
            val purchasesResults = purchasesList
                .filter { it.purchaseState == 0 }
                .map {
                    async {
                        // Each async runs on the launching coroutine's context, and awaitAll keeps
                        // the results in the same order as the filtered list.
                        processOKPurchase(it, isPurchaseRestore, isAlreadyOwned)
                    }
                }.awaitAll()

            // A restore result is reported only for a restore that is not already owned. An empty
            // or fully filtered list gives no results, so contains(false) is false and the restore
            // reports success with the current purchased products.
            if (isPurchaseRestore && !isAlreadyOwned) {
                if (purchasesResults.contains(false)) {
                    purchasesListener.onPurchasesRestoreFinished(
                        false,
                        emptyList()
                    )
                } else {
                    purchasesListener.onPurchasesRestoreFinished(
                        true,
                        purchasedProductsManager.getPurchasedProducts().map { it.toDomain() })
                }
            }
        }
    }


    private suspend fun processOKPurchase(
        purchase: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean
    ): Boolean {
        // The payment is reported to the listener before validation runs, whatever validation
        // later returns.
        purchasesListener.onPaymentOk(purchase.toDomain())
        return validate(purchase, isPurchaseRestore, isAlreadyOwned)
    }

    private suspend fun validate(
        purchase: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean
    ): Boolean {
        // Matches the purchase by id against the purchases the receipt verifier already holds.
        val purchaseAlreadyVerified =
            receiptVerifier.getVerifiedPurchases().any { it.id == purchase.id }
        if (purchase.isSubscription) {
            // A subscription is always marked unfinished before verification, whether or not it
            // was already verified.
            unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
            if (!purchaseAlreadyVerified) {
                sendPaymentSucceededEvent(purchase, isPurchaseRestore)
            } else {
                alreadyProcessedPurchases.add(purchase.id)
            }

            // The last argument is false only for an already verified purchase outside a restore.
            // For example, a verified purchase with isPurchaseRestore=true passes true.
            return purchaseVerifier.validatePurchase(
                purchase,
                isPurchaseRestore,
                isAlreadyOwned,
                !purchaseAlreadyVerified || isPurchaseRestore
            )
        } else {
            val hasUnfinishedTransaction =
                unfinishedTransactionsManager.unfinishedTransactions.contains(purchase.sku)
            // A one-time product skips verification only when all three hold: it is already
            // verified, no unfinished transaction is saved for its SKU, and it is not already
            // owned. For example, a verified product whose SKU is still in the unfinished set goes
            // through verification again.
            val shouldConsumePurchase =
                purchaseAlreadyVerified && !hasUnfinishedTransaction && !isAlreadyOwned
            if (shouldConsumePurchase) {
                // Goal is to consume already verified purchases
                purchasedProductsManager.addPurchase(purchase)
                // Returns true without calling the verifier, so this counts as a success in the
                // restore result.
                return true
            } else {
                unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
                sendPaymentSucceededEvent(purchase, isPurchaseRestore)
                return purchaseVerifier.validatePurchase(
                    purchase,
                    isPurchaseRestore,
                    isAlreadyOwned
                )
            }
        }
    }

    /**
     * Sends no analytics during a restore, and passes the store name in lowercase.
     */
    private fun sendPaymentSucceededEvent(purchase: GooglePurchase, purchasesRestoreFlow: Boolean) {
        if (!purchasesRestoreFlow) {
            purchasesAnalytics.onPaymentSucceeded(
                purchase.sku,
                purchase.orderId,
                purchase.purchaseTime,
                "GOOGLE".lowercase(),
                purchase.gameProductId
            )
        }
    }
}
