package com.beltatia.platform.services.purchases

data class ProductInfo(
    val sku: String,
    val price: String,
    val microsPrice: Long,
    val title: String,
    val currencyCode: String
) {
    /**
     * The product as Unity's product list reads it: "id;price;title;description". The store's
     * description and offers are not kept here, so the description is empty and no offer follows.
     */
    fun toBuilderString(): String = listOf(sku, price, title, "").joinToString(";")
}
