/*
 * Converts Play Billing ProductDetails into the domain ProductInfo and picks the price source by
 * product type. Subscriptions read a pricing phase from the subscription offers, and every other
 * type reads the one-time purchase details. Both paths fill a private PriceInfo with the formatted
 * price, micros amount and currency code. When details are missing, they fall back to an empty
 * string and zero.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.ProductDetails
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductType

private const val FREE_TRIAL_PRICE = 0L

internal fun ProductDetails.toProductInfo(): ProductInfo {
    val priceInfo = if (ProductType.mapType(productType) == ProductType.SUBSCRIPTION) getSubsPrice(this) else getInAppPrice(this)
    return ProductInfo(
        productId,
        priceInfo.price,
        priceInfo.microsPrice,
        title,
        priceInfo.currencyCode,
    )
}

private fun getInAppPrice(details: ProductDetails): PriceInfo =
    PriceInfo(
        details.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty(),
        details.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0,
        details.oneTimePurchaseOfferDetails?.priceCurrencyCode.orEmpty()
    )

// Uses the first pricing phase of the first offer that is not a free trial
private fun getSubsPrice(details: ProductDetails): PriceInfo {
    val pricePhase = details.subscriptionOfferDetails
        ?.firstOrNull()?.pricingPhases?.pricingPhaseList
        ?.firstOrNull { it.priceAmountMicros != FREE_TRIAL_PRICE }
    return PriceInfo(
        pricePhase?.formattedPrice.orEmpty(),
        pricePhase?.priceAmountMicros ?: 0,
        pricePhase?.priceCurrencyCode.orEmpty()
    )
}

private data class PriceInfo(val price: String, val microsPrice: Long, val currencyCode: String)
