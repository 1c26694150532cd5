/*
 * Builds a purchases manager builder that links the shared analytics instance with a listener that
 * forwards store events to Unity. It also attaches a payload builder that reads the customPayload
 * map each time a payload is requested. Entries added to the map after the builder is made still
 * take effect.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.PurchasesManagerBuilder
import com.beltatia.platform.services.purchases.PurchasesStoreSettings
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper

object PurchasesBuilderFactory {

    /**
     * Maps a SKU, or the key "default", to the payload map returned for it. It is shared by every
     * builder this object creates.
     */
    var customPayload = mutableMapOf<String, Map<String, String>>()

    fun createBuilder(
        activity: Activity,
        debug: Boolean,
        deviceId: String,
    ): PurchasesManagerBuilder {

        // Logging is only switched on here; when debug is false, the Logger's current state is
        // left unchanged.
        if (debug) {
            Logger.setEnabled(true)
        }

        val analyticsInstance: IAnalyticsManager = AnalyticsWrapper.instance
        val listener = UnityPurchasesListener()

        val storeSettings = PurchasesStoreSettings(
            activity,
            analyticsInstance,
            listener,
            deviceId
        )


        return PurchasesManagerBuilder(storeSettings)
            .withPayloadBuilder(object : PayloadBuilder() {
                // Falls back to the "default" payload when the SKU has none of its own
                override fun onPayloadRequested(sku: String): Map<String, String>? {
                    val skuPayload = customPayload[sku]
                    if (skuPayload != null) {
                        return skuPayload
                    }

                    // Example: if only "default" has an entry, a request for "coins" gets the
                    // default map.
                    val defaultPayload = customPayload["default"]
                    if (defaultPayload != null) {
                        return defaultPayload
                    }

                    // Reached only when neither the SKU nor "default" has an entry.
                    return null
                }
            })
    }

}
