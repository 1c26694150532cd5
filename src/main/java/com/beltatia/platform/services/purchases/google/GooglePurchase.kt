/*
 * Holds one Google Play purchase record. Its store fields are fixed at construction, while fields
 * such as validationRetryCount, subscriptionExpireTime, account and receiptType can be changed
 * later. Equality and hashing are derived only from orderId, sku and purchaseTime joined into one
 * string, and id pairs orderId with token.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.beltatia.platform.services.purchases.ReceiptType

data class GooglePurchase(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    val isAcknowledged: Boolean,
    val token: String,
    val originalJson: String,
    var validationRetryCount: Int,
    var subscriptionExpireTime: Long = 0,
    var isFreeTrial: Boolean = false,
    var account: String = "",
    var isUpgraded: Boolean = false,
    var cancellationDateTime: Long = 0,
    var receiptType: ReceiptType = ReceiptType.PRODUCTION,
    var gameProductId: String? = null
) {
    val id: String
        get() = "$orderId/$token"

    val isSubscription: Boolean
        get() = itemType == BillingClient.ProductType.SUBS

    /**
     * For example, orderId "A", sku "b" and purchaseTime 5 produce the hash of the string "Ab5".
     */
    override fun hashCode(): Int = (orderId + sku + purchaseTime).hashCode()

    override fun equals(other: Any?): Boolean {
        return other != null && this.hashCode() == other.hashCode()
    }

    companion object {
        const val PURCHASED = 0
        const val CANCELED = 1
        const val REFUNDED = 2
        const val PENDING = 4
    }
}
