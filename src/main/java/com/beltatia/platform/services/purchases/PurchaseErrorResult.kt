/*
 * Carries a failed purchase's SKU, error type and message to the purchase listeners.
 */
package com.beltatia.platform.services.purchases

class PurchaseErrorResult(val sku: String, errorType: PurchaseErrorType, message: String) {
    val type = errorType
    val errorMessage = message
}
