/*
 * Builds a domain Purchase from a GooglePurchase. It keeps sku, order, currency, time and receipt
 * type, and passes subscriptionExpireTime as subsExpirationDate.
 */
@file:JvmName("GooglePurchaseKt")

package com.beltatia.platform.services.purchases.google

import com.beltatia.platform.services.purchases.Purchase

internal fun GooglePurchase.toDomain(): Purchase {
    return Purchase(
        sku = sku,
        orderId = orderId,
        currencyCode = currencyCode,
        purchaseTime = purchaseTime,
        receiptType = receiptType,
        subsExpirationDate = subscriptionExpireTime
    )
}
