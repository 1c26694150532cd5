/*
 * Holds the real-time-bidding section of a configuration response, with Gson filling one nullable
 * property per JSON key.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * No property has a default, so Kotlin callers must pass all six; auctionExpirationInMilliseconds
 * counts milliseconds.
 */
data class ConfigurationResponseRealTimeBidding(
    @SerializedName("status")
    val status: String?,
    @SerializedName("exchange_host")
    val exchangeHost: String?,
    @SerializedName("auction_expiration_in_milliseconds")
    val auctionExpirationInMilliseconds: Int?,
    @SerializedName("tls")
    val tls: String?,
    @SerializedName("providers")
    val providers: List<ConfigurationRealTimeBiddingProvider>?,
    @SerializedName("render")
    val render: CofigurationRender?
)
