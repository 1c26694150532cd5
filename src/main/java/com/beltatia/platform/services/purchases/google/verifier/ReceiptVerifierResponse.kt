package com.beltatia.platform.services.purchases.google.verifier

/**
 * The receipt verifier's answer for a valid receipt. signature signs token + sku + receipt
 * signature + timestamp (+ the expiry when positive).
 */
data class ReceiptVerifierResponse(
    val signature: String = "",
    val timestamp: Long = 0,
    val subscriptionExpireTimestampSec: Long = 0,
    val isFreeTrial: Boolean = false,
    val account: String = "",
    val isUpgraded: Boolean = false,
    val cancellationDateTime: Long = 0,
    val receiptType: Int? = null
)
