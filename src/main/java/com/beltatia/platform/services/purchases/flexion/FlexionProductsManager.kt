/*
 * Holds the product list last handed to it and looks products up by sku. Until setProducts runs
 * the list is empty, so every lookup returns null.
 */
package com.beltatia.platform.services.purchases.flexion

import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductsRetriever

class FlexionProductsManager : ProductsRetriever {
    private var products: List<ProductInfo> = listOf()

    fun setProducts(products: List<ProductInfo>) {
        this.products = products
    }

    fun getProducts(): List<ProductInfo> = products

    override fun getProductInfo(productId: String): ProductInfo? = products.find { it.sku == productId }
}
