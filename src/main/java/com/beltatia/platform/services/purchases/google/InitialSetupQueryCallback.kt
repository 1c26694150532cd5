package com.beltatia.platform.services.purchases.google

/**
 * Purchases found at start-up go through the purchase flow again (verify, acknowledge).
 */
class InitialSetupQueryCallback(private val store: GoogleStore) {
    fun handleResponse(purchases: List<GooglePurchase>) {
        store.onPurchasesQueried(purchases, false)
    }
}
