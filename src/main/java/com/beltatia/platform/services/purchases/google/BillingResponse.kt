/*
 * Maps integer billing response codes to named constants, each with a readable label. getByCode
 * searches the entries one by one and falls back to UNKOWN when no code matches, so callers always
 * get a non-null value.
 */
package com.beltatia.platform.services.purchases.google

internal enum class BillingResponse(val code: Int, val label: String) {
    SERVICE_TIMEOUT(-3, "BillingClient.BillingResponseCode.SERVICE_TIMEOUT"),
    FEATURE_NOT_SUPPORTED(-2, "BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED"),
    SERVICE_DISCONNECTED(-1, "BillingClient.BillingResponseCode.SERVICE_DISCONNECTED"),
    OK(0, "BillingClient.BillingResponseCode.OK"),
    USER_CANCELED(1, "BillingClient.BillingResponseCode.USER_CANCELED"),
    SERVICE_UNAVAILABLE(2, "BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE"),
    BILLING_UNAVAILABLE(3, "BillingClient.BillingResponseCode.BILLING_UNAVAILABLE"),
    ITEM_UNAVAILABLE(4, "BillingClient.BillingResponseCode.ITEM_UNAVAILABLE"),
    DEVELOPER_ERROR(5, "BillingClient.BillingResponseCode.DEVELOPER_ERROR"),
    ERROR(6, "BillingClient.BillingResponseCode.ERROR"),
    ITEM_ALREADY_OWNED(7, "BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED"),
    ITEM_NOT_OWNED(8, "BillingClient.BillingResponseCode.ITEM_NOT_OWNED"),
    UNKOWN(Int.MAX_VALUE, "BillingClient.BillingResponseCode.UNKOWN");

    companion object{
        /**
         * For example, getByCode(7) returns ITEM_ALREADY_OWNED, while getByCode(99) matches
         * nothing and returns UNKOWN, the constant whose code is Int.MAX_VALUE.
         */
        fun getByCode(code: Int): BillingResponse {
            return entries.find { it.code == code } ?: UNKOWN
        }
    }
}
