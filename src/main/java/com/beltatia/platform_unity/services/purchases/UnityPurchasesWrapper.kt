package com.beltatia.platform_unity.services.purchases

import android.app.Activity

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PurchasesStoreManager

object UnityPurchasesWrapper {

    /**
     * Stays null until one of the init methods runs. While it is null, every other entry point
     * does nothing or returns an empty or null result.
     */
    internal var instance: PurchasesStoreManager? = null

    /**
     * Initializes the Purchases component using Google Billing.
     */
    @JvmStatic
    fun initWithGoogle(
        activity: Activity,
        products: Array<String>,
        consumables: Array<String>,
        enabledServices: Array<String>,
        customPayload: Map<String, String>,
        debug: Boolean,
        deviceId: String,
    ) {
        val productSet = products.toSet()
        val consumableSet = consumables.toSet()
        val enabledPluginsSet = enabledServices.toSet()

        // Runs before the already-initialized check, so a repeat call still replaces the "default"
        // payload.
        setCustomPayload(customPayload)

        // A second init never rebuilds the manager. Only products, consumables and services are
        // updated, and activity, debug and deviceId are ignored.
        if (instance != null) {
            Logger.warn(UnityPurchasesWrapper::class.java, "Already initialized, instance will be updated")
            instance?.updateInstance(productSet, consumableSet, enabledPluginsSet)
            return
        }

        Logger.log(activity, "Initializing Google Billing")
        instance = PurchasesBuilderFactory.createBuilder(activity, debug, deviceId)
            .withGoogle()
            .withProducts(productSet)
            .withConsumables(consumableSet)
            .withEnabledServices(enabledPluginsSet)
            .build()
    }

    /**
     * Initializes the Purchases component using Flexion Billing.
     */
    @JvmStatic
    fun initWithFlexion(
        activity: Activity,
        products: Array<String>,
        debug: Boolean,
        deviceId: String,
    ){
        Logger.log(activity, "Initializing Flexion Billing")
        val productSet = products.toSet()
        // A repeat Flexion init passes empty consumable and service sets to the existing manager.
        if (instance != null) {
            Logger.warn(UnityPurchasesWrapper::class.java, "Already initialized, instance will be updated")
            instance?.updateInstance(productSet, setOf(), setOf())
            return
        }

        // The Flexion manager is built without consumables or enabled services.
        instance = PurchasesBuilderFactory.createBuilder(activity, debug, deviceId)
            .withFlexion()
            .withProducts(productSet)
            .build()
    }

    /**
     * Set custom payload for one of the loaded products
     * @param customPayload Map with payload
     * @param sku Optional: specific SKU payload, otherwise a default one will be set
     */
    @JvmStatic
    @JvmOverloads
    fun setCustomPayload(customPayload: Map<String, String>, sku: String = "default") {
        // Replaces any earlier map under the same key.
        PurchasesBuilderFactory.customPayload[sku] = customPayload
    }

    /**
     * Sets the custom player id.
     */
    @JvmStatic
    fun setCustomPlayerId(customPlayerId: String?) {
        // This does nothing before initialization. The provider captures this one value, so a
        // later call installs a new provider.
        instance?.setCustomPlayerIdProvider(object : CustomPlayerIdProvider {
            override fun onCustomPlayerIdRequested(): String? {
                return customPlayerId
            }

        })
    }

    /**
     * The main method for requesting in-app product purchase
     *
     * @param activity activity for initiating the popup/flow
     * @param sku product sku to be purchased
     */
    @JvmStatic
    fun buyProduct(activity: Activity, sku: String, gameLocation: String) {
        instance?.requestPurchase(sku, activity, gameLocation)
    }

    @JvmStatic
    fun buySubscription(activity: Activity, sku: String, gameLocation: String, offer: String?) {
        instance?.requestSubscription(sku, activity, gameLocation, offer)
    }

    /*
         Obtiene la lista de productos en formato simple texto plano:
             id1;price1;title1;description1;baseOfferId;offerId1;price1;token1;offerId2;price2;token2|
             id2;price2;title2;description2;baseOfferId;offerId1;price1;token1;offerId2;price2;token2|
              (...)
         */

    /**
     * Fetches the list of products in plain text format:
     *  id1;price1;title1;description1;baseOfferId;offerId1;price1;token1;offerId2;price2;token2|
     *  id2;price2;title2;description2;baseOfferId;offerId1;price1;token1;offerId2;price2;token2|
     *  etc...
     */
    @JvmStatic
    fun getProductsList():String {
        // Returns "" when the manager is not initialized or has no product list.
        val builder = StringBuilder()

        instance?.let {

            val iterator = it.productsList?.iterator()

            if (iterator != null) {
                while (iterator.hasNext()) {
                    val product = iterator.next()
                    builder.append(product.toBuilderString())
                    // The "|" separator is written only between products, never after the last
                    // one.
                    if (iterator.hasNext()) {
                        builder.append("|")
                    }
                }
            }
        }
        return builder.toString()
    }

    /**
     * Requests to fetch the details of products.
     */
    @JvmStatic
    fun requestProducts(){
        instance?.requestProducts()
    }

    @JvmStatic
    fun requestNewProducts(newProductsList: Array<String>, newConsumablesList: Array<String>){
        // Converting to sets drops any duplicate SKUs.
        val products = newProductsList.toSet()
        val consumables = newConsumablesList.toSet()

        instance?.requestNewProducts(products, consumables)
    }

    @JvmStatic
    fun restorePurchases() {
        instance?.restorePurchases()
    }

    /**
     * Finishes the transaction of the given product.
     *
     * @param sku SKU of the product
     */
    @JvmStatic
    fun finishTransaction(sku: String, consume: Boolean) {
        instance?.finishTransaction(sku, consume)
    }

    /**
     * Returns "" before initialization or when the store gives no URL.
     */
    @JvmStatic
    fun getStoreUrl(): String = instance?.storeUrl ?: ""

    /**
     * Returns null before initialization.
     */
    @JvmStatic
    fun getCountryCode(): String? = instance?.countryCode


}
