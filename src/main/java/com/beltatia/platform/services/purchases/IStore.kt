package com.beltatia.platform.services.purchases

import android.app.Activity

/**
 * One billing store behind PurchasesStoreManager (Google Play or Flexion).
 */
interface IStore {
    fun requestPurchase(sku: String, activity: Activity, gameLocation: String)
    fun requestSubscription(sku: String, activity: Activity, gameLocation: String, oldSku: String?)
    fun restorePurchases()
    fun getProductsList(): List<ProductInfo>
    fun updateInstance(productsList: Set<String>, consumablesList: Set<String>, enabledServicesList: Set<String>)
    fun requestNewProducts(newProductsList: Set<String>, newConsumablesList: Set<String>)
    fun requestProducts()
    fun finishTransaction(sku: String, isRestore: Boolean)

    /**
     * True once the store holds a completed purchase of this player.
     */
    fun isPayingUser(): Boolean
}
