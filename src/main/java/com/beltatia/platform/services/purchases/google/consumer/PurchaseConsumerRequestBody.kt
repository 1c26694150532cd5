/*
 * Request body carrying the tenant id, SKU and purchase token for a consume call.
 */
package com.beltatia.platform.services.purchases.google.consumer

data class PurchaseConsumerRequestBody(
    val tenantId: String,
    val sku: String,
    val purchaseToken: String
)
