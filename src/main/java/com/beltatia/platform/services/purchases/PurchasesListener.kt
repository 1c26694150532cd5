/*
 * Receives the outcome of each store operation: product loading, store availability, restores, and
 * each purchase's payment, success or failure.
 */
package com.beltatia.platform.services.purchases

interface PurchasesListener {
    fun onProductsUpdateFinished(skusNotLoaded: List<String>)
    fun onProductsUpdateFailed(errorReason: String)
    fun onPurchasesDisabled(errorReason: String)
    fun onPurchasesRestoreFinished(success: Boolean, purchases: List<Purchase>)
    fun onPurchaseSuccess(purchase: Purchase)
    fun onPaymentOk(purchase: Purchase)
    fun onPurchaseError(result: PurchaseErrorResult)
}
