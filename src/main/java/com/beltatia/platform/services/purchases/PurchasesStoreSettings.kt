/*
 * Holds the configuration the factory reads. It combines fixed constructor values, a string-keyed
 * property bag and internal fields that default to the Google store, no enabled services and
 * PayloadBuilder.EMPTY.
 */
package com.beltatia.platform.services.purchases

import android.content.Context

import com.beltatia.platform.services.analytics.IAnalyticsManager

class PurchasesStoreSettings(
    val context: Context,
    val analyticsManager: IAnalyticsManager,
    var purchasesListener: PurchasesListener,
    val deviceId: String
) {
    companion object {
        const val PUBLIC_KEY = "publicKey"
        const val PRODUCTS_KEY = "productsKey"
        const val CONSUMABLES_KEY = "consumablesKey"
        const val CUSTOM_PLAYER_ID_PROVIDER = "customPlayerIdProvider"
    }
    private val properties = hashMapOf<String, Any>()
    internal var type = PurchasesStoreType.GOOGLE
    internal var enabledServices = setOf<String>()
    internal var payloadBuilder: PayloadBuilder = PayloadBuilder.EMPTY

    fun putProperty(key: String, value: Any) {
        properties[key] = value
    }

    fun getProperty(key: String): Any? {
        return properties[key]
    }

    fun getPublicKey(): String? {
        // A cast to String? throws ClassCastException if a value of another type was stored under
        // this key.
        return properties[PUBLIC_KEY] as String?
    }

    /**
     * Gives an empty set when the key is missing or its value is not a Set. Element types are not
     * checked at runtime.
     */
    fun getProducts() =
        properties[PRODUCTS_KEY] as? Set<String> ?: setOf()

    fun getConsumables() =
        properties[CONSUMABLES_KEY] as? Set<String> ?: setOf()
}
