/*
 * Keeps an in-memory set of purchases that can be looked up by sku, added, removed or cleared.
 */
package com.beltatia.platform.services.purchases.google

import com.eldatec.libs.core.Logger

class PurchasedProductsManager {

    /**
     * Each change assigns a new read-only set, so the list returned by getPurchasedProducts does
     * not change afterwards.
     */
    private var purchasedProducts = setOf<GooglePurchase>()

    fun getPurchasedProducts(): List<GooglePurchase> = purchasedProducts.toList()

    fun getPurchase(productId: String): GooglePurchase? {
        Logger.log(this, "Getting purchase with id: $productId")
        // Returns the first purchase with a matching sku, or null.
        return purchasedProducts.find { it.sku == productId }
    }

    fun addPurchase(purchase: GooglePurchase) {
        purchasedProducts += purchase
    }

    fun removePurchase(purchase: GooglePurchase) {
        purchasedProducts -= purchase
    }

    fun clearPurchases() {
        purchasedProducts = setOf()
    }
}
