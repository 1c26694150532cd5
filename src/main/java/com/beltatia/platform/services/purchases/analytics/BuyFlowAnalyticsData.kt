/*
 * Holds the analytics fields for one purchase of one sku and flattens them into a string map for
 * event sending. The constructor fixes store, price and game product id. setData later overwrites
 * sku, currency and transaction details as validation results arrive, and toMap reads whatever is
 * current. toRestoreData carries the flow id and location into a restore record.
 */
package com.beltatia.platform.services.purchases.analytics

import java.util.UUID

//buy flow - sku:skuData
class BuyFlowAnalyticsData (
    private var sku:String,
    private var purchaseLocation: String,
    private var localCurrency: String,
    private val price: String,
    private val store: String,
    private val gameProductId: String? = null,
    var transactionId: String? = null,
    var transactionDate: String? = null,
    var receiptType: String? = null,
    var eventsFlowRetryCount: Int? = null,
){
    /**
     * Random per instance, so every event built from the same object shares one id; as a val,
     * setData never changes it.
     */
    private val purchasesFlowId = UUID.randomUUID().toString()

    fun toMap(): Map<String, String> {
        // productId falls back to sku when gameProductId is null; e.g. sku "gems" with no game id
        // gives productId "gems" and no gameProductId key.
        val data: MutableMap<String, String> = mutableMapOf(
            "productId" to (gameProductId ?: sku),
            "sku" to sku,
            "purchaseLocation" to purchaseLocation,
            "localCurrency" to localCurrency,
            "price" to price,
            "purchasesFlowId" to purchasesFlowId,
            "store" to store
        )

        // Optional fields are added only when non-null, so a missing key means unset rather than
        // an empty value.
        receiptType?.let { data["receiptType"] = it }
        transactionId?.let { data["transactionId"] = it }
        transactionDate?.let { data["transactionDate"] = it }
        if (gameProductId != null) data["gameProductId"] = gameProductId
        eventsFlowRetryCount?.let { data["eventsFlowRetryCount"] = it.toString() }

        return data
    }

    /**
     * Overwrites all transaction fields at once while keeping store, price, location and flow id
     * from construction.
     */
    fun setData(
        sku:String,
        localCurrency: String,
        transactionId: String,
        transactionDate: String,
        receiptType: String,
        retryCount: Int
    ){
        this.sku = sku
        this.localCurrency = localCurrency
        this.transactionId = transactionId
        this.transactionDate = transactionDate
        this.receiptType = receiptType
        this.eventsFlowRetryCount = retryCount
    }

    /**
     * The restore record gets the same purchasesFlowId as this buy flow's events.
     */
    fun toRestoreData(): RestoreFlowAnalyticsData {
        return RestoreFlowAnalyticsData(purchasesFlowId, purchaseLocation)
    }

}
