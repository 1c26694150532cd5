/*
 * Builds a request body for each purchase and sends it through ValidateReceiptTask. Purchases the
 * verifier accepts are stored in SharedPreferences as a JSON list. Each outcome is also reported
 * to telemetry. Retries go through RetryHelper, keyed per purchase id. One SyncData shared by all
 * attempts of a verification stops further retries once it is marked finished. Reads and writes of
 * the stored list happen in synchronized methods, so one add's read and write cannot interleave
 * with another's.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.LocalPayloadManager
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

/**
 * Verifies Google receipts with the receipt verifier (address: system property
 * "battletanks.purchases.receiptverifier.url") and keeps the verified purchases across starts.
 */
class ReceiptVerifier(
    private val preferences: SharedPreferences,
    private val server: ReceiptVerifierServer,
    private val deviceId: String,
    private val model: String,
    var enabledServices: Set<String>,
    private val advertisingId: String?,
    var customPlayerIdProvider: CustomPlayerIdProvider?,
    private val retryHelper: RetryHelper,
    private val telemetry: PurchasesTelemetry,
    private val payloadManager: LocalPayloadManager
) {
    /**
     * Callers receive the outcome through this interface, and verifyReceipt wraps the caller's
     * listener in another instance of it.
     */
    interface ReceiptValidatorListener {
        fun onValidReceipt(purchase: GooglePurchase)
        fun onInvalidReceipt(purchase: GooglePurchase, errorCode: Int, errorMsg: String)
        fun onException(exception: Exception)
    }

    private val gson = Gson()

    /**
     * Returns an empty list when nothing is stored, because the default is the text of an empty
     * JSON array.
     */
    @Synchronized
    fun getVerifiedPurchases(): List<GooglePurchase> =
        gson.fromJson(preferences.getString(VERIFIED_PURCHASES_KEY, "[]"), object : TypeToken<List<GooglePurchase>>() {}.type)

    @Synchronized
    fun removeAllPurchases() {
        preferences.edit().remove(VERIFIED_PURCHASES_KEY).apply()
    }

    @Synchronized
    private fun addVerifiedPurchase(purchase: GooglePurchase) {
        // An entry with the same purchase id is replaced, not duplicated. For example, stored [A,
        // B] plus a new B gives [A, B'], with the new entry last.
        val purchases = getVerifiedPurchases().filter { it.id != purchase.id } + purchase
        preferences.edit().putString(VERIFIED_PURCHASES_KEY, gson.toJson(purchases)).apply()
    }

    fun verifyReceipt(purchase: GooglePurchase, listener: ReceiptValidatorListener) {
        val body = ReceiptVerifierBody(
            deviceId, model, advertisingId, customPlayerIdProvider?.onCustomPlayerIdRequested(),
            purchase.packageName, purchase.sku, purchase.orderId, purchase.token, purchase.itemType,
            purchase.originalJson, purchase.signature, payloadManager.getPayload(purchase.orderId, purchase.sku)
        )
        telemetry.prepareRVMetric(purchase.orderId)
        // Clears the wait left for this purchase's operation before the first attempt, so a new
        // verification does not inherit an earlier back-off.
        retryHelper.resetWaitTime(operation(purchase))
        // Each verification gets a fresh SyncData. The wrapper records telemetry before passing
        // any result on, and only a valid receipt is saved.
        startTask(body, purchase, SyncData(), object : ReceiptValidatorListener {
            override fun onValidReceipt(purchase: GooglePurchase) {
                addVerifiedPurchase(purchase)
                telemetry.sendRVSuccessMetric(purchase.orderId)
                listener.onValidReceipt(purchase)
            }

            override fun onInvalidReceipt(purchase: GooglePurchase, errorCode: Int, errorMsg: String) {
                telemetry.sendRVErrorMetric(purchase.orderId, errorMsg)
                listener.onInvalidReceipt(purchase, errorCode, errorMsg)
            }

            override fun onException(exception: Exception) {
                telemetry.sendRVErrorMetric(purchase.orderId, exception.message ?: "Unknown")
                listener.onException(exception)
            }
        })
    }

    private fun startTask(body: ReceiptVerifierBody, purchase: GooglePurchase, sync: SyncData, listener: ReceiptValidatorListener) {
        // The system property overrides the default address. It is read again on each attempt, so
        // a change applies from the next retry.
        val serverAddress = System.getProperty(SERVER_ADDRESS_SETTING, DEFAULT_SERVER_ADDRESS)!!
        // The lambda runs when an attempt asks for a retry. Once sync is finished it does nothing.
        ValidateReceiptTask(server, serverAddress, enabledServices, body, purchase, sync, listener) { retryInfo ->
            if (!retryInfo.sync.finished) {
                // The count lives on the purchase object, so it grows across all attempts of this
                // verification.
                purchase.validationRetryCount++
                telemetry.increaseRVMetricRetries(purchase.orderId)
                telemetry.increasePurchaseFlowMetricRetries(purchase.sku)
                // Each retry starts a new task with the same body and SyncData. When RetryHelper
                // gives up, sync is marked finished first, so no pending attempt retries again.
                // Then the last error message goes out as an exception.
                retryHelper.retry(operation(purchase), { startTask(body, purchase, sync, listener) }) {
                    sync.finished = true
                    listener.onException(Exception(retryInfo.errorMessage))
                }
            }
        }.startTask()
    }

    /**
     * resetWaitTime and retry both use this key, so back-off is tracked per purchase id.
     */
    private fun operation(purchase: GooglePurchase) = "verify_receipt:${purchase.id}"

    companion object {
        const val SERVER_ADDRESS_SETTING = "battletanks.purchases.receiptverifier.url"
        const val DEFAULT_SERVER_ADDRESS = "https://receipts-verifier.example/"
        private const val VERIFIED_PURCHASES_KEY = "VERIFIED_PURCHASES"
    }
}
