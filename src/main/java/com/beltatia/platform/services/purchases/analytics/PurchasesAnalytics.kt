/*
 * Turns purchase and restore lifecycle callbacks into analytics events, each named from a shared
 * prefix, a stage prefix and an event name, and each carrying a string map of flow fields. Buy
 * flows are tracked per sku in buyFlowData, which is loaded from SharedPreferences at construction
 * and written back after each change, so a flow cut off by a restart can still report its earlier
 * fields. Restore flows share one in-memory record that onRestoreRequested resets and
 * switchToAlreadyOwnedFlow can replace. productsRetriever must be assigned before setupBuyData
 * runs for a sku not yet tracked.
 */
package com.beltatia.platform.services.purchases.analytics

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.ProductsRetriever
import com.beltatia.platform.services.purchases.Purchase
import com.beltatia.platform.services.purchases.PurchaseErrorType

class PurchasesAnalytics(

    val sharedPreferences: SharedPreferences,
    private val analyticsManager: IAnalyticsManager,
    private val gson: Gson
) {

    /**
     * Nullable values let a finished sku stay as a key mapped to null; every lookup here treats
     * null the same as absent.
     */
    private var buyFlowData : MutableMap<String,BuyFlowAnalyticsData?> = mutableMapOf()
    /**
     * Only one restore flow is tracked at a time, and it is never persisted.
     */
    private var restoreFlowData = RestoreFlowAnalyticsData()
    /**
     * Reading it before assignment throws UninitializedPropertyAccessException, which setupBuyData
     * does for any untracked sku.
     */
    lateinit var productsRetriever: ProductsRetriever
    init {
        // Runs during construction, so the persisted map is in place before any callback reads it.
        loadBuyFlowData()
    }

    fun setupBuyData(sku:String, purchaseLocation:String, store:String,packageName:String?) {
        // The first call for a sku wins: later calls, e.g. onPaymentSucceeded with "pending
        // purchase", leave an existing record's location, price and store unchanged.
        if(buyFlowData[sku] == null){
            val productInfo = productsRetriever.getProductInfo(sku)
            // Missing product info yields "Unknown" for both currency and price rather than
            // failing.
            val localCurrency = productInfo?.currencyCode ?: "Unknown"
            val price = productInfo?.price ?: "Unknown"
           buyFlowData[sku] = BuyFlowAnalyticsData(
               sku = sku,
               purchaseLocation = purchaseLocation,
               localCurrency = localCurrency,
               price = price,
               store = store,
               gameProductId = packageName
           )
        }
        // Saves even when the record already existed and nothing was added.
        saveBuyFlowData()
    }

    private fun removeBuyFlowDataSKU(sku:String) {
        if(buyFlowData[sku]== null){
            return
        }
        // Sets null instead of removing the key, so the key stays in the map.
        buyFlowData[sku] = null
        saveBuyFlowData()
    }

    //buy flow
    fun onPurchaseStarted(sku:String, purchaseLocation:String, store:String,packageName:String?){
        setupBuyData(sku,purchaseLocation,store,packageName)
        // With no record the event is still sent with an empty map; every buy event uses the same
        // fallback.
        analyticsManager.sendEvent(EVENT_PREFIX + START_PREFIX + "PurchaseStarted",buyFlowData[sku]?.toMap() ?: mapOf())
    }

    fun onPaymentSucceeded(sku: String, transactionId: String, transactionDate: Long,store: String,packageName: String?) {
        // Creates a record when payment arrives without onPurchaseStarted having run for this sku,
        // marking its location "pending purchase".
        setupBuyData(sku,"pending purchase",store,packageName)
        buyFlowData[sku]?.transactionId = transactionId
        // Stored as the Long's decimal string.
        buyFlowData[sku]?.transactionDate = transactionDate.toString()
        saveBuyFlowData()
        analyticsManager.sendEvent(EVENT_PREFIX + PRE_VALIDATION_PREFIX + "PaymentSucceeded",buyFlowData[sku]?.toMap() ?: mapOf())
    }

    fun onProductNotLoaded(sku: String) {
        analyticsManager.sendEvent(EVENT_PREFIX +PRE_VALIDATION_PREFIX + "ProductNotLoaded",buyFlowData[sku]?.toMap() ?: mapOf())
    }

    fun onPurchaseCanceled(sku: String) {
        analyticsManager.sendEvent(EVENT_PREFIX +PRE_VALIDATION_PREFIX + "PurchaseCancelled",buyFlowData[sku]?.toMap() ?: mapOf())
    }

    fun onPaymentFailed(sku: String, errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(EVENT_PREFIX +PRE_VALIDATION_PREFIX + "PaymentFailed",getDataWithError(buyFlowData[sku]?.toMap() ?: mapOf(),errorCode,errorReason))
    }

    fun onReceiptValidated(purchase: Purchase, retryCount: Int) {
        // Only updates an existing record; with none, the event carries an empty map.
        buyFlowData[purchase.sku]?.setData(purchase.sku, purchase.currencyCode, purchase.orderId, purchase.purchaseTime.toString(), purchase.receiptType.toString(), retryCount)
        saveBuyFlowData()
        analyticsManager.sendEvent(EVENT_PREFIX +SERVER_RESPONSE_PREFIX + "ReceiptValidated",buyFlowData[purchase.sku]?.toMap() ?: mapOf())
    }

    fun onReceiptNotValidated(purchase: Purchase, retryCount: Int, errorCode: Int, errorReason: String) {
        buyFlowData[purchase.sku]?.setData(purchase.sku, purchase.currencyCode, purchase.orderId, purchase.purchaseTime.toString(), purchase.receiptType.toString(), retryCount)
        saveBuyFlowData()
        analyticsManager.sendEvent(EVENT_PREFIX +SERVER_RESPONSE_PREFIX + "ReceiptNotValidated", getDataWithError(buyFlowData[purchase.sku]?.toMap() ?: mapOf(), errorCode,errorReason))
    }

    fun onFailedToValidate(purchase: Purchase, retryCount: Int, errorCode: Int, errorReason: String) {
        buyFlowData[purchase.sku]?.setData(purchase.sku, purchase.currencyCode, purchase.orderId, purchase.purchaseTime.toString(), purchase.receiptType.toString(), retryCount)
        saveBuyFlowData()
        analyticsManager.sendEvent(EVENT_PREFIX +SERVER_RESPONSE_PREFIX + "FailedToValidate",  getDataWithError(buyFlowData[purchase.sku]?.toMap() ?: mapOf(), errorCode, errorReason))
    }

    fun onConsumeRequested(sku: String, store: String, gameProductId: String?) {
        // A consume may arrive with no record, so one is created with location "late consume".
        setupBuyData(sku,"late consume", store,gameProductId)
        analyticsManager.sendEvent(EVENT_PREFIX +POS_VALIDATION_PREFIX + "ConsumeRequested",buyFlowData[sku]?.toMap() ?: mapOf())
    }

    fun onConsumeSucceeded(sku: String, attempts: Int) {
        analyticsManager.sendEvent(EVENT_PREFIX +STATUS_PREFIX + "ConsumeSucceeded",getDataWithConsumeRetryCount(buyFlowData[sku]?.toMap() ?: mapOf(), attempts))
    }

    fun onConsumeFailed(sku: String, errorCode: Int, error: String,attempts: Int) {
        // Error fields are merged first, then consumeRetryCount; e.g. code 7 and attempts 2 give
        // errorCode "7" and consumeRetryCount "2" beside the flow fields.
        analyticsManager.sendEvent(EVENT_PREFIX +STATUS_PREFIX + "ConsumeFailed", getDataWithConsumeRetryCount(getDataWithError(buyFlowData[sku]?.toMap() ?: mapOf(), errorCode, error), attempts))
    }

    fun onPurchaseSucceeded(sku: String) {
        analyticsManager.sendEvent(EVENT_PREFIX + END_PREFIX + "PurchaseSucceeded",buyFlowData[sku]?.toMap() ?: mapOf())
        // Removed only after sending, so the success event still carries the flow fields.
        removeBuyFlowDataSKU(sku)
    }

    fun onPurchaseFailed(sku: String, errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(EVENT_PREFIX +END_PREFIX + "PurchaseFailed",getDataWithError(buyFlowData[sku]?.toMap() ?: mapOf(),errorCode,errorReason))
        // A pending purchase keeps its record, so later callbacks for the same sku still find the
        // original fields.
        if(errorCode != PurchaseErrorType.PURCHASE_PENDING.errorCode)
            removeBuyFlowDataSKU(sku)
    }


    fun onRestoreRequested() {
        // A fresh object per request discards data from any earlier restore.
        restoreFlowData =  RestoreFlowAnalyticsData()
        analyticsManager.sendEvent(EVENT_PREFIX + START_PREFIX + "RestoreRequested",restoreFlowData.toMap())
    }

    fun onRestoreReceiptValidated(purchase: Purchase, retryCount: Int,isRestored:Boolean) {
        // Overwrites the shared restore record, so each restore event reflects the most recent
        // purchase processed.
        restoreFlowData.setData(purchase.sku, purchase.currencyCode, purchase.orderId, purchase.purchaseTime, purchase.receiptType, retryCount,isRestored)
        analyticsManager.sendEvent(EVENT_PREFIX +SERVER_RESPONSE_PREFIX + "RestoreReceiptValidated",restoreFlowData.toMap())
    }

    fun onRestoreReceiptNotValidated(purchase: Purchase, retryCount: Int,isRestored:Boolean, errorCode: Int, errorReason: String) {
        restoreFlowData.setData(purchase.sku, purchase.currencyCode, purchase.orderId, purchase.purchaseTime, purchase.receiptType, retryCount,isRestored)
        analyticsManager.sendEvent(EVENT_PREFIX +SERVER_RESPONSE_PREFIX + "RestoreReceiptNotValidated",getDataWithError(restoreFlowData.toMap(),errorCode,errorReason))
    }

    fun onRestoreFailedToValidate(purchase: Purchase, retryCount: Int,isRestored:Boolean, errorCode: Int, errorReason: String) {
        restoreFlowData.setData(purchase.sku, purchase.currencyCode, purchase.orderId, purchase.purchaseTime, purchase.receiptType, retryCount,isRestored)
        analyticsManager.sendEvent(EVENT_PREFIX +SERVER_RESPONSE_PREFIX + "RestoreFailedToValidate",getDataWithError(restoreFlowData.toMap(),errorCode,errorReason))
    }

    fun onRestoreSucceeded(purchase: Purchase, retryCount: Int, isRestored: Boolean) {
        restoreFlowData.setData(purchase.sku, purchase.currencyCode, purchase.orderId, purchase.purchaseTime, purchase.receiptType, retryCount,isRestored)
        analyticsManager.sendEvent(EVENT_PREFIX + END_PREFIX + "RestoreSucceeded",restoreFlowData.toMap())
    }

    fun onRestoreFailed(errorCode: Int, errorReason: String) {
        // Sends whatever the restore record last held, possibly the fields of the last purchase
        // processed.
        analyticsManager.sendEvent(EVENT_PREFIX + END_PREFIX + "RestoreFailed",getDataWithError(restoreFlowData.toMap(),errorCode,errorReason))
    }

    /**
     * Replaces the restore record with one sharing this sku's flow id and location; with no buy
     * record the current restore data is kept.
     */
    fun switchToAlreadyOwnedFlow(sku: String) {
        buyFlowData[sku]?.also {
            restoreFlowData = it.toRestoreData()
        }
    }

    private fun loadBuyFlowData() {
        try {
            val json = gson
            // TypeToken keeps the generic map type so Gson can build BuyFlowAnalyticsData values
            // rather than generic maps.
            val type = object : TypeToken<MutableMap<String, BuyFlowAnalyticsData?>>() {}.type
            // A null result from Gson falls back to an empty map.
            buyFlowData = json.fromJson<MutableMap<String, BuyFlowAnalyticsData?>>(
                sharedPreferences.getString(BUY_FLOW_DATA_KEY, ""),
                type
            ) ?: mutableMapOf()
        } catch (e: Exception) {
            // Unparseable stored data is replaced in storage by an empty map, so the next load
            // reads that instead.
            buyFlowData = mutableMapOf()
            saveBuyFlowData()
        }
    }

    private fun saveBuyFlowData() {
        val sharedPrefEditor = sharedPreferences.edit()
        // Serialises a copy taken by toMap, not the live mutable map.
        sharedPrefEditor.putString(BUY_FLOW_DATA_KEY, gson.toJson(buyFlowData.toMap()))
        // apply writes asynchronously, so the save does not block the caller.
        sharedPrefEditor.apply()
    }


    /**
     * Error fields are put first and the flow map is added after, so a flow key with the same name
     * would override them.
     */
    private fun getDataWithError(mapData: Map<String, String>, errorCode: Int, errorReason: String) : Map<String, String>{
        val mapDataWithError = mutableMapOf<String, String>()
        mapDataWithError["errorCode"] = errorCode.toString()
        mapDataWithError["errorReason"] = errorReason
        mapDataWithError += mapData
        return mapDataWithError
    }

    /**
     * As with errors, flow map entries are added after consumeRetryCount and win on a key clash.
     */
    private fun getDataWithConsumeRetryCount(mapData: Map<String, String>,retryCount: Int) : Map<String, String>{
        val mapDataWithError = mutableMapOf<String, String>()
        mapDataWithError["consumeRetryCount"] = retryCount.toString()
        mapDataWithError += mapData
        return mapDataWithError
    }

    private companion object{
        /**
         * Names join these parts, e.g. EVENT_PREFIX + END_PREFIX + "PurchaseSucceeded" gives
         * "purchases:FlowEnd_PurchaseSucceeded".
         */
        const val EVENT_PREFIX = "purchases:"
        const val START_PREFIX = "FlowStart_"
        const val PRE_VALIDATION_PREFIX = "PreValidation_"
        const val SERVER_RESPONSE_PREFIX = "ServiceResponse_"
        const val POS_VALIDATION_PREFIX = "PostValidation_"
        const val STATUS_PREFIX = "PostValidationStatus_"
        const val END_PREFIX = "FlowEnd_"
        /**
         * SharedPreferences key under which the whole buy flow map is stored as one JSON string.
         */
        const val BUY_FLOW_DATA_KEY = "PURCHASES_SDK_BUY_FLOW_DATA_KEY"



    }
}
