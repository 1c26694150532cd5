/*
 * Server outcome; only KEEP_TRYING makes PurchaseConsumer schedule another consume attempt.
 */
package com.beltatia.platform.services.purchases.google.consumer

enum class PurchaseConsumerResultCode {
    SUCCESS,
    KEEP_TRYING,
    FAILURE
}
