package com.beltatia.platform.services.purchases

/**
 * A store purchase as the listeners and analytics see it.
 */
data class Purchase(
    val sku: String,
    val orderId: String,
    val currencyCode: String,
    val purchaseTime: Long,
    val receiptType: ReceiptType = ReceiptType.PRODUCTION,
    val subsExpirationDate: Long = 0,
    val rawPrice: Long = 0,
    val purchaseJson: String = "",
    val signature: String = ""
)
