/*
 * Turns a Play Billing purchase into the store's GooglePurchase. Most fields come from the
 * library's receipt wrapper; only isAcknowledged is read from the billing purchase itself.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import com.eldatec.libs.billing.google.PurchaseCompat

object PurchaseMapper {

    /**
     * Reads the purchase from the store's JSON receipt (purchaseState there is 0 purchased, 4
     * pending). Null when the receipt names no product or order.
     */
    fun mapToDomain(purchase: Purchase, currencyCode: String, fromSource: String, gameProductId: String?): GooglePurchase? {
        val receipt = PurchaseCompat(fromSource, purchase)
        // A receipt missing either sku or orderId is dropped rather than mapped, so callers must
        // handle null.
        if (receipt.sku.isEmpty() || receipt.orderId.isEmpty()) return null
        // A fresh mapping starts with no validation retries. fromSource doubles as the item type,
        // and the game product id is passed through unchanged.
        return GooglePurchase(
            signature = receipt.signature,
            itemType = fromSource,
            currencyCode = currencyCode,
            orderId = receipt.orderId,
            packageName = receipt.packageName,
            sku = receipt.sku,
            purchaseTime = receipt.purchaseTime,
            purchaseState = receipt.purchaseState,
            developerPayload = receipt.developerPayload,
            isAcknowledged = purchase.isAcknowledged,
            token = receipt.token,
            originalJson = receipt.originalJson,
            validationRetryCount = 0,
            gameProductId = gameProductId
        )
    }
}
