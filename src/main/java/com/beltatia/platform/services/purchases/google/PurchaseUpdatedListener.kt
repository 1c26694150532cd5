/*
 * Receives the outcome of each billing purchase flow and turns it into handler calls, error
 * reports and analytics. The mutable fields gameProductId, currentProduct and currencyCode are
 * read on every callback, so they must hold the current purchase before the flow starts.
 * Successful results are mapped, their payloads saved and pending ones reported before all reach
 * PurchasesHandler. Error codes become PurchaseErrorResult values sent to PurchasesListener. An
 * already-owned item is looked up in PurchasedProductsManager and processed again.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.LocalPayloadManager
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics

class PurchaseUpdatedListener(
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val purchasesHandler: PurchasesHandler,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val localPayloadManager: LocalPayloadManager
) : PurchasesUpdatedListener {

    var gameProductId: String? = null
    /**
     * If not set, errors name the sku "unknown", and purchases are mapped as in-app items because
     * isSubscription is false.
     */
    var currentProduct: PurchaseRequestInfo = PurchaseRequestInfo("unknown", false)
    /**
     * Passed unchanged to PurchaseMapper for every purchase in an OK result.
     */
    var currencyCode: String = ""

    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        Logger.log(this@PurchaseUpdatedListener, "onPurchasesUpdated resultCode: ${BillingResponse.getByCode(responseCode).label}")
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list becomes an empty list that is still passed to processPurchases.
                // Pending purchases are reported as errors and are still passed on with the rest.
                val purchases = list?.mapNotNull {
                    PurchaseMapper.mapToDomain(
                        purchase = it,
                        currencyCode = currencyCode,
                        fromSource = if (currentProduct.isSubscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP,
                        gameProductId = gameProductId
                    )?.also { purchase ->
                        localPayloadManager.savePayloadByTransactionId(purchase.orderId, purchase.sku)
                        // State 4 marks a purchase whose payment is still pending
                        if (purchase.purchaseState == 4) {
                            purchasesListener.onPurchaseError(
                                PurchaseErrorResult(
                                    sku = purchase.sku,
                                    errorType = PurchaseErrorType.PURCHASE_PENDING,
                                    message = "The purchase of ${purchase.sku} is waiting for the payment in a later date."
                                )
                            )
                        }
                    }
                } ?: emptyList()
                // Every mapped purchase reaches the handler here, whether pending or complete.
                purchasesHandler.processPurchases(purchases, false)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                // Cancellation records analytics and also reaches the listener as a USER_CANCELED
                // error.
                purchasesAnalytics.onPurchaseCanceled(currentProduct.sku)
                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(
                        sku = currentProduct.sku,
                        errorType = PurchaseErrorType.USER_CANCELED,
                        message = "User canceled the purchase of ${currentProduct.sku}"
                    )
                )
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                val errorMessage = "Item unavailable, please make sure the app is at least in the alpha track and the version code is equal or bigger than the published app. ResultCode: $responseCode"
                Logger.log(this, errorMessage)
                // Unavailable items are reported as SKU_INVALID, with no analytics call.
                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(
                        sku = currentProduct.sku,
                        errorType = PurchaseErrorType.SKU_INVALID,
                        message = errorMessage
                    )
                )
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Looks up the purchase by currentProduct.sku in the cache. If it is absent, a
                // FAILED error carries the billing debug message, and return ends the callback.
                val alreadyPurchasedItem = purchasedProductsManager.getPurchase(currentProduct.sku) ?: run {
                    purchasesListener.onPurchaseError(
                        PurchaseErrorResult(
                            sku = currentProduct.sku,
                            errorType = PurchaseErrorType.FAILED,
                            message = "Already owned purchase not found: ${billingResult.debugMessage}"
                        )
                    )
                    return
                }
                purchasesAnalytics.switchToAlreadyOwnedFlow(alreadyPurchasedItem.sku)
                // The cached purchase is processed again with both flags set to true, unlike the
                // OK path.
                purchasesHandler.processPurchases(listOf(alreadyPurchasedItem), true, true)
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                // The check is an exact, case-sensitive substring match. A debug message
                // containing "pending purchase" is reported as PURCHASE_PENDING, and any other
                // developer error becomes a generic failure.
                if (billingResult.debugMessage.contains("pending purchase")) {
                    purchasesListener.onPurchaseError(
                        PurchaseErrorResult(
                            sku = currentProduct.sku,
                            errorType = PurchaseErrorType.PURCHASE_PENDING,
                            message = billingResult.debugMessage
                        )
                    )
                } else {
                    sendGenericError(currentProduct.sku, responseCode, billingResult)
                }
            }
            else -> sendGenericError(currentProduct.sku, responseCode, billingResult)
        }
    }

    /**
     * Every caller passes currentProduct.sku, so the analytics event and the error result name the
     * same product.
     */
    private fun sendGenericError(sku: String, responseCode: Int, result: BillingResult) {
        val errorDescription = result.debugMessage
        purchasesAnalytics.onPaymentFailed(sku, responseCode, errorDescription)
        purchasesListener.onPurchaseError(
            PurchaseErrorResult(
                sku = currentProduct.sku,
                errorType = PurchaseErrorType.FAILED,
                message = "Failed to make a purchase with code $responseCode and message ${result.debugMessage}"
            )
        )
    }
}
