/*
 * Describes one ad impression reported from a custom source, with an optional revenue amount.
 */
package adsmanager.core.api

data class CustomAdImpression(
    val source: String,
    val adType: String = "",
    val placement: String = "",
    val providerPlacementId: String = "",
    val isRtb: Boolean = false,
    val revenue: Double? = null,
    val currency: String = DEFAULT_CURRENCY,
    val params: Map<String, String> = emptyMap(),
) {
    companion object {
        /**
         * Currency used when the caller gives none.
         */
        const val DEFAULT_CURRENCY = "USD"
    }
}
