/*
 * Looks up a product's store details by its id, answering null when none are known.
 */
package com.beltatia.platform.services.purchases

interface ProductsRetriever {
    fun getProductInfo(productId: String): ProductInfo?
}
