/*
 * Declares how Google Play product details are fetched from a BillingClient, held, and applied to
 * a BillingFlowParams builder, on top of the ProductInfo lookup inherited from ProductsRetriever.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductsRetriever

interface GoogleProductsManager : ProductsRetriever {
    fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<ProductDetails>, Collection<String>) -> Unit
    )

    fun isEmpty(): Boolean

    /**
     * Items are untyped here; ProductDetailsManager casts each to ProductDetails and replaces what
     * it held before.
     */
    fun addProducts(newProducts: List<Any>)

    fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String)

    fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String)

    fun getProductInfoList(): List<ProductInfo>
}
