/*
 * Wraps one acd_data value as bid-request provider data, keyed by the provider name.
 */
package com.brirarix.libs.ads.core.domain.auctions

class AdcolonyProviderData(
    val name: String = "adcolony",
    val acdData: String
) : BidRequestProviderData {
    /**
     * The name value is used both as the providerId and as the key of the nested map.
     */
    override fun toProviderData(): Map<String, Any?> {
        return mapOf(
            "providerId" to name,
            name to mapOf(
                "acd_data" to acdData
            )
        )
    }
}
