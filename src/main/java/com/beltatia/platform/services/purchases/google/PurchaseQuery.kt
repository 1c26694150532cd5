/*
 * Fetches the user's owned in-app products and, where supported, subscriptions from the billing
 * client, then hands the combined list to the listener. run resets the retry wait time and calls
 * queryPurchases, which blocks its thread in runBlocking while requestByType turns each
 * asynchronous billing callback into a suspending result. On success, cleanUp resets the wait time
 * and empties PurchasedProductsManager before the listener is called. A failed query reports
 * telemetry, and restore analytics when isRestore is set, then schedules queryPurchases again
 * through RetryHelper.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shared by every resetWaitTime and retryInfinitely call here, so a reset applies to the same wait
 * time the retries use.
 */
private const val RETRY_KEY = "queryPastPurchases"

class PurchaseQuery(
    private val billingClient: BillingClient,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val listener: (List<GooglePurchase>) -> Unit,
    private val currencyCode: String,
    private val gameProductId: String?,
    private val retryHelper: RetryHelper,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val isRestore: Boolean,
    private val purchasesTelemetry: PurchasesTelemetry
) : Runnable {

    override fun run() {
        retryHelper.resetWaitTime(RETRY_KEY)
        queryPurchases()
    }

    fun queryPurchases() {
        // Locks on this instance, so a run call and a retried call cannot query at the same time.
        synchronized(this) {
            try {
                purchasesTelemetry.prepareQueryPurchasesMetric()
                runBlocking {
                    // In-app items are queried first; if that fails, the subscription query never
                    // starts.
                    val queryPurchases = requestByType(
                        type = BillingClient.SkuType.INAPP
                    )
                    // Any feature-support result other than OK skips the subscription query, and
                    // that part adds nothing to the list.
                    val querySubscriptions = if (!areSubscriptionsSupported()) {
                        emptyList()
                    } else {
                        requestByType(
                            type = BillingClient.SkuType.SUBS
                        )
                    }
                    cleanUp()
                    Logger.warn(this, "Query inventory was successful.")
                    // For example, 3 in-app purchases and 2 subscriptions give a list of 5, and
                    // that size goes to telemetry.
                    val purchases = queryPurchases + querySubscriptions
                    purchasesTelemetry.sendQueryPurchasesSuccessMetric(purchases.size)
                    listener.invoke(purchases)
                }
            } catch (ex: PurchaseQueryFailedException) {
                // Reached when requestByType resumes with this exception, which the suspended call
                // rethrows out of runBlocking.
                Logger.warn(this@PurchaseQuery, ex.message)
                purchasesTelemetry.sendQueryPurchasesErrorMetric(ex.message ?: "Unknown")
                if (isRestore) {
                    purchasesAnalytics.onRestoreFailed(ex.responseCode, ex.message ?: "Unknown")
                }
                // The retry calls queryPurchases rather than run, so the wait time is not reset
                // between failed attempts; only run and a successful query reset it.
                retryHelper.retryInfinitely(RETRY_KEY) {
                    queryPurchases()
                }
            }
        }
    }

    /**
     * suspendCancellableCoroutine holds the caller until the billing callback resumes it with
     * mapped purchases or a PurchaseQueryFailedException.
     */
    private suspend fun requestByType(type: String): List<GooglePurchase> =
        suspendCancellableCoroutine { cont ->
            val startTime = System.currentTimeMillis()
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams
                    .newBuilder()
                    .setProductType(type)
                    .build()
            ) { queryResult, purchases ->
                Logger.log(
                    this,
                    "Querying $type elapsed time: ${System.currentTimeMillis() - startTime} ms"
                )
                Logger.log(
                    this,
                    "Querying $type result code: ${BillingResponse.getByCode(queryResult.responseCode).label} res: ${purchases.size}"
                )
                try {
                    when (queryResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            // Purchases that PurchaseMapper maps to null are dropped from the
                            // result.
                            val result = purchases.mapNotNull {
                                PurchaseMapper.mapToDomain(
                                    purchase = it,
                                    currencyCode = currencyCode,
                                    fromSource = type,
                                    gameProductId = gameProductId
                                )
                            }
                            // Resumes only while the continuation is still active, so a cancelled
                            // one is not resumed.
                            if (cont.isActive) cont.resume(result)
                        }

                        else -> {
                            if (cont.isActive) {
                                cont.resumeWithException(
                                    PurchaseQueryFailedException(
                                        queryType = type,
                                        responseCode = queryResult.responseCode
                                    )
                                )
                            }
                        }
                    }
                } catch (ex: IllegalStateException) {
                    // An IllegalStateException raised during mapping or resuming is logged, and
                    // another query is scheduled.
                    Logger.warn(this@PurchaseQuery, ex.message)
                    retryHelper.retryInfinitely(RETRY_KEY, ::queryPurchases)
                }
            }
        }

    private fun cleanUp() {
        retryHelper.resetWaitTime(RETRY_KEY)
        // Empties the cached purchases before the listener receives the new list.
        purchasedProductsManager.clearPurchases()
    }

    private fun areSubscriptionsSupported(): Boolean {
        val result = billingClient.isFeatureSupported(
            BillingClient.FeatureType.SUBSCRIPTIONS
        )
        Logger.log(this@PurchaseQuery, "areSubscriptionsSupported resultCode: ${BillingResponse.getByCode(result.responseCode).label}")
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * responseCode is kept as a property so the restore-failure analytics can report it; the
     * message combines the query type with the label for the code.
     */
    private class PurchaseQueryFailedException(queryType: String, val responseCode: Int) :
        Exception(
            "Failed to query $queryType code:${
                BillingResponse.getByCode(responseCode).label
            }"
        )
}
