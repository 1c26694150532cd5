package com.beltatia.platform.services.purchases.google

/**
 * Purchases found by a restore are verified again and reported to the restore listener.
 */
class RestorePurchasesCallback(private val store: GoogleStore) {
    fun handleResponse(purchases: List<GooglePurchase>) {
        store.onPurchasesQueried(purchases, true)
    }
}
