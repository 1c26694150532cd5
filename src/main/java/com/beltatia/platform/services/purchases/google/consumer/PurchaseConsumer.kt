/*
 * Consumes Google purchases through the server, with at most one call in flight per purchase
 * token, and reports each stage to analytics. consumeProduct lets SKUs outside consumableSkus
 * succeed at once, rejects a token already in flight, resets the retry wait and hands off to
 * consumeProductInternal. That method runs the server call on the dispatcher and clears the token;
 * on SUCCESS it removes the purchase and calls onSuccess, FAILURE only reports, and KEEP_TRYING
 * reports and asks retryHelper to run it again.
 */
package com.beltatia.platform.services.purchases.google.consumer

import androidx.annotation.VisibleForTesting
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.RetryHelper
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

 class PurchaseConsumer(
    consumableSkus: Set<String>,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val server: PurchaseConsumerServer,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Any SKU outside this set counts as non-consumable and succeeds without a server call.
     */
    internal var consumableSkus: Set<String> = consumableSkus
    /**
     * Tokens whose server call has been launched but not answered; an entry is added before launch
     * and removed once the response arrives, whatever its code.
     */
    private val tokensToBeConsumed = mutableSetOf<String>()

    @Synchronized
    fun consumeProduct(
        purchase: GooglePurchase,
        onSuccess: () -> Unit
    ) {
        if (isNonConsumable(purchase.sku)) {
            onSuccess()
            return
        }

        purchasesAnalytics.onConsumeRequested(
            sku = purchase.sku,
            store = "GOOGLE".lowercase(Locale.ROOT),
            gameProductId = purchase.gameProductId
        )
        Logger.log(this, "Consuming product; sku=${purchase.sku}")
        // A duplicate request for an in-flight token returns without calling its onSuccess; only
        // the first request's callback runs when that call completes.
        if (isAlreadyConsuming(purchase.sku, purchase.token)) {
            return
        }
        tokensToBeConsumed.add(purchase.token)
        // Starts a fresh backoff for this purchase; retries call consumeProductInternal directly,
        // so they skip both this reset and the duplicate check.
        retryHelper.resetWaitTime(getRetryPurchaseConsumptionOperationName(purchase))
        consumeProductInternal(purchase, onSuccess)
    }

    @VisibleForTesting
    fun consumeProductInternal(purchase: GooglePurchase, onSuccess: () -> Unit) {
        CoroutineScope(dispatcher).launch {
            val result = server.consumePurchase(purchase)
            Logger.log(this,"onConsumeResponse resultCode: $result")
            // The token is released before the result is examined, so it is no longer marked in
            // flight while a retry waits.
            tokensToBeConsumed.remove(purchase.token)
            when (result.code) {
                PurchaseConsumerResultCode.SUCCESS -> {
                    purchasedProductsManager.removePurchase(purchase)
                    purchasesAnalytics.onConsumeSucceeded(
                        sku = purchase.sku,
                        attempts = retryHelper.getCurrentRetryCount(getRetryPurchaseConsumptionOperationName(purchase))
                    )
                    onSuccess()
                }
                // FAILURE is final: it is reported but neither retried nor followed by onSuccess,
                // and a null errorCode is reported as 0.
                PurchaseConsumerResultCode.FAILURE -> {
                    Logger.log(this,"consume failed reason:${result.errorMessage}")
                    purchasesAnalytics.onConsumeFailed(
                        purchase.sku,
                        result.errorCode ?: 0,
                        "Consume failed reason: ${result.errorMessage}",
                        attempts = retryHelper.getCurrentRetryCount(getRetryPurchaseConsumptionOperationName(purchase))
                    )
                }
                PurchaseConsumerResultCode.KEEP_TRYING -> {
                    Logger.log(this,"consume failed reason:${result.errorMessage}")
                    purchasesAnalytics.onConsumeFailed(
                        purchase.sku,
                        result.errorCode ?: 0,
                        "Consume failed reason: ${result.errorMessage}",
                        attempts = retryHelper.getCurrentRetryCount(getRetryPurchaseConsumptionOperationName(purchase))
                    )
                    // The retry re-runs consumeProductInternal with the same callback; when
                    // retries run out the exhaustion callback only logs, so onSuccess is not
                    // called.
                    retryHelper.retry(
                        getRetryPurchaseConsumptionOperationName(purchase), { consumeProductInternal(purchase, onSuccess) },
                        {
                            Logger.log(
                                this,
                                "Consume retries exhausted; sku=${purchase.sku}, Reason: ${(result.errorMessage ?: "Unknown error reason")}"
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * Key for retry state, e.g. an id of 42 gives consume_purchase:42; it uses purchase.id, while
     * duplicate detection uses the token.
     */
    @VisibleForTesting
    internal fun getRetryPurchaseConsumptionOperationName(purchase: GooglePurchase) = "consume_purchase:${purchase.id}"

    private fun isNonConsumable(sku: String) = !consumableSkus.contains(sku)

    /**
     * An in-flight token is reported as an ALREADY_CONSUMING failure with zero attempts.
     */
    private fun isAlreadyConsuming(sku: String, token: String): Boolean {
        if (tokensToBeConsumed.contains(token)) {
            Logger.log(this@PurchaseConsumer,"Token was already scheduled to be consumed - skipping...")
            purchasesAnalytics.onConsumeFailed(
                sku = sku,
                errorCode = PurchaseErrorType.ALREADY_CONSUMING.errorCode,
                error = "Already scheduled to be consumed",
                attempts = 0
            )
            return true
        }
        return false
    }
}
