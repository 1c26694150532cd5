package com.beltatia.platform.services.purchases

enum class ProductType {
    SUBSCRIPTION, INAPP;

    companion object {
        /**
         * "subs" is a subscription; any other store type is an in-app product.
         */
        fun mapType(productType: String): ProductType = if (productType == "subs") SUBSCRIPTION else INAPP
    }
}
