/*
 * Outcome of one consume call; message and code stay null on success.
 */
package com.beltatia.platform.services.purchases.google.consumer

data class PurchaseConsumerResult(
    val code: PurchaseConsumerResultCode,
    val errorMessage: String? = null,
    val errorCode: Int? = null
)
