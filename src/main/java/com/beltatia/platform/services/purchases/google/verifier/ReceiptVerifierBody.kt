package com.beltatia.platform.services.purchases.google.verifier

/**
 * What the receipt verifier is asked to check: the Google receipt and who bought it.
 */
data class ReceiptVerifierBody(
    val deviceId: String,
    val model: String,
    val advertisingId: String?,
    val customPlayerId: String?,
    val packageName: String,
    val sku: String,
    val orderId: String,
    val purchaseToken: String,
    val itemType: String,
    val receipt: String,
    val receiptSignature: String,
    val payload: Map<String, String>?
)
