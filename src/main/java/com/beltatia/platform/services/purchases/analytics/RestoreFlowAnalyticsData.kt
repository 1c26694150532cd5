/*
 * Gathers the analytics properties of one restore flow. The flow id (a random UUID unless one is
 * passed in) and the purchase location are fixed at construction. The transaction details arrive
 * later through setData, which stores every value as a string. toMap then reports either the flow
 * id alone or, once setData has run, the whole set.
 */
package com.beltatia.platform.services.purchases.analytics

import com.beltatia.platform.services.purchases.ReceiptType
import java.util.UUID

class RestoreFlowAnalyticsData(
    private val purchasesFlowId: String = UUID.randomUUID().toString(),
    private val purchaseLocation: String = ""
) {

    /**
     * sku is the marker toMap checks for whether setData has run. The non-null assertions there
     * hold because setData assigns all seven fields together.
     */
    private var sku: String? = null
    private var localCurrency: String? = null
    private var transactionId: String? = null
    private var transactionDate: String? = null
    private var eventsFlowRetryCount: String? = null
    private var receiptType: String? = null
    private var isAlreadyOwned: String? = null


    fun setData(
        sku: String,
        localCurrency: String,
        transactionId: String,
        transactionDateMillis: Long,
        receiptType: ReceiptType,
        eventsFlowRetryCount: Int,
        alreadyOwned: Boolean
    ) {
        this.sku = sku
        this.localCurrency = localCurrency
        this.transactionId = transactionId
        // The raw milliseconds are kept as decimal text with no date formatting, so 1500 becomes
        // "1500".
        this.transactionDate = transactionDateMillis.toString()
        this.eventsFlowRetryCount = eventsFlowRetryCount.toString()
        this.receiptType = receiptType.toString()
        this.isAlreadyOwned = alreadyOwned.toString()
    }

    fun toMap(): Map<String, String> {
        // Until setData has been called only the flow id is reported
        if (sku == null) {
            return mapOf("purchasesFlowId" to "$purchasesFlowId")
        }

        // purchaseLocation appears only in the full map, as an empty string when none was given.
        return mapOf(
            "purchasesFlowId" to "$purchasesFlowId",
            "sku" to sku!!,
            "localCurrency" to localCurrency!!,
            "transactionId" to transactionId!!,
            "transactionDate" to transactionDate!!,
            "receiptType" to receiptType!!,
            "eventsFlowRetryCount" to eventsFlowRetryCount!!,
            "isAlreadyOwned" to isAlreadyOwned!!,
            "purchaseLocation" to purchaseLocation,
        )
    }

}
