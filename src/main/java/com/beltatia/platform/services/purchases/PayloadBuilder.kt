package com.beltatia.platform.services.purchases

/**
 * Gives the custom payload sent with a purchase of the given SKU; null sends none.
 */
abstract class PayloadBuilder {
    open fun onPayloadRequested(sku: String): Map<String, String>? = null

    companion object {
        val EMPTY: PayloadBuilder = object : PayloadBuilder() {}
    }
}
