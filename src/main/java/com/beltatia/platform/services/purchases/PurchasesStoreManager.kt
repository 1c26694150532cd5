/*
 * Wraps one IStore behind a process-wide instance. Most calls are forwarded to the store
 * unchanged, and features that only one store has are checked against its runtime type.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity

import com.beltatia.platform.services.purchases.flexion.FlexionStore
import com.beltatia.platform.services.purchases.google.GoogleStore
import com.eldatec.libs.billing.BillingManager

class PurchasesStoreManager(
    private val store: IStore
) : BillingManager() {
    companion object {

        /**
         * Each constructor call replaces this, so the most recently created manager is the one
         * getInstance returns.
         */
        private var instance: PurchasesStoreManager? = null

        /**
         * Throws IllegalStateException until at least one manager has been constructed.
         */
        fun getInstance(): PurchasesStoreManager {
            return instance?: throw IllegalStateException("You must init the support manager module before calling " +
                    "this method. Start by calling BillingManager.init(context).")
        }
    }

    init {
        instance = this
    }

    fun requestPurchase(sku: String, activity: Activity, gameLocation: String) {
        store.requestPurchase(sku, activity, gameLocation)
    }

    fun requestSubscription(
        sku: String,
        activity: Activity,
        gameLocation: String,
        oldSkuId: String? = null
    ) {
        store.requestSubscription(sku, activity, gameLocation, oldSkuId)
    }

    fun restorePurchases() {
        store.restorePurchases()
    }

    val productsList get() = store.getProductsList()

    fun updateInstance(productsList: Set<String>, consumablesList: Set<String>, enabledServicesList: Set<String>) {
        store.updateInstance(productsList, consumablesList, enabledServicesList)
    }

    fun requestNewProducts(newProductsList: Set<String>, newConsumablesList: Set<String>) {
        store.requestNewProducts(newProductsList, newConsumablesList)
    }

    fun requestProducts() {
        store.requestProducts()
    }

    /**
     * Does nothing for any store other than GoogleStore.
     */
    fun setCustomPlayerIdProvider(playerIdProvider: CustomPlayerIdProvider?) {
        if (store is GoogleStore) {
            store.setCustomPlayerIdProvider(playerIdProvider)
        }
    }

    fun finishTransaction(sku: String, success: Boolean) {
        store.finishTransaction(sku, success)
    }

    /**
     * Returns an empty string unless the store is a FlexionStore.
     */
    val storeUrl: String get() {
        return if (store is FlexionStore) {
            store.getStoreUrl()
        } else ""
    }

    /**
     * Returns an empty string unless the store is a GoogleStore.
     */
    val countryCode: String get() {
        return if (store is GoogleStore) store.countryCode else ""
    }

    override fun isPayingUser() = store.isPayingUser()

}
