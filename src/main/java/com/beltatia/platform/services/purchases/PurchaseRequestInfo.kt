/*
 * Names one product to buy and says whether it is a subscription.
 */
package com.beltatia.platform.services.purchases

data class PurchaseRequestInfo(val sku: String, val isSubscription: Boolean)
