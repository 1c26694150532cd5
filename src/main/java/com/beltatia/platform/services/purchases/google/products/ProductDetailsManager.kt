/*
 * Caches Google Play ProductDetails by product ID and uses them to configure purchase and
 * subscription-change flows. Details are fetched with queryProductDetails, but that call does not
 * store them: the caller must pass the returned list to addProducts before setDetails,
 * getProductInfo or getProductInfoList can find anything.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.google.toProductInfo

internal class ProductDetailsManager : GoogleProductsManager {
    /**
     * Keyed by product ID and replaced as a whole by addProducts, so it only holds the last batch
     * given.
     */
    private var products: Map<String, ProductDetails> = mapOf()

    override fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String) {
        // An unknown ID leaves the builder untouched, so the flow params carry no product details.
        products[productId]?.let {
            val productDetailsParamsList = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(it)
            // Only the first subscription offer's token is used; one-time products have no
            // subscription offers, so no token is set for them.
            it.subscriptionOfferDetails?.firstOrNull()
                ?.offerToken?.let { token ->
                    productDetailsParamsList.setOfferToken(token)
                }
            purchaseParams.setProductDetailsParamsList(listOf(productDetailsParamsList.build()))
        }
    }

    override fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String) {
        val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(oldPurchaseToken)
            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
            .build()
        purchaseParams.setSubscriptionUpdateParams(updateParams)
    }

    override fun getProductInfoList(): List<ProductInfo> {
        val productInfoList: MutableList<ProductInfo> = ArrayList(products.size)
        for (entry in products) {
            productInfoList.add(entry.value.toProductInfo())
        }
        return productInfoList
    }

    override fun getProductInfo(productId: String): ProductInfo? {
        return products[productId]?.toProductInfo()
    }

    override fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<ProductDetails>, Collection<String>) -> Unit
    ) {
        // Every ID gets the same itemType, so one call queries only subscriptions or only one-time
        // products.
        val products: MutableList<QueryProductDetailsParams.Product> = ArrayList(productIdList.size)
        for (id in productIdList) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(itemType)
                .build()
            )
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
            val requestedProducts: Collection<String> = productDetailsResult.unfetchedProductList.map { it.productId }
            listener.invoke(billingResult, productDetailsResult.productDetailsList, requestedProducts)
        }
    }

    override fun isEmpty(): Boolean = products.isEmpty()

    override fun addProducts(newProducts: List<Any>) {
        // associate keeps the last element for a duplicate ID; a non-ProductDetails element throws
        // ClassCastException before the assignment, leaving the old map in place.
        this.products = newProducts.associate {
            val product = it as ProductDetails
            Pair(product.productId, product)
        }
    }
}
