/*
 * Fills the given store settings step by step, then builds the store manager from them. Each
 * with-call writes into the same settings object and returns the builder, so calls chain. A later
 * withGoogle or withFlexion overwrites the store type set by an earlier one.
 */
package com.beltatia.platform.services.purchases

class PurchasesManagerBuilder(private val settings: PurchasesStoreSettings) {

    fun withPayloadBuilder(payloadBuilder: PayloadBuilder) = apply { settings.payloadBuilder = payloadBuilder }

    fun withGoogle() = apply { settings.type = PurchasesStoreType.GOOGLE }

    fun withFlexion() = apply { settings.type = PurchasesStoreType.FLEXION }

    fun withProducts(products: Set<String>) = apply { settings.putProperty(PurchasesStoreSettings.PRODUCTS_KEY, products) }

    fun withConsumables(consumables: Set<String>) = apply { settings.putProperty(PurchasesStoreSettings.CONSUMABLES_KEY, consumables) }

    fun withEnabledServices(enabledServices: Set<String>) = apply { settings.enabledServices = enabledServices }

    /**
     * The factory reads the settings as they stand at this moment, and the result is wrapped in
     * PurchasesStoreManager.
     */
    fun build(): PurchasesStoreManager = PurchasesStoreManager(PurchasesManagerFactory.createStoreManager(settings))
}
