/*
 * Holds a winning bid read from JSON. Gson's SerializedName annotations map snake_case keys such
 * as provider_id and renderer_type onto these fields.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.annotations.SerializedName

data class ExchangeWinningBidResponse(
    @SerializedName("provider_id") val providerId: String,
    @SerializedName("payload") val payload: ExchangePayloadResponse,
    @SerializedName("impression_payload") val impressionPayload: String,
    @SerializedName("keywords") val keywords: String,
    @SerializedName("renderer_type") val rendererType: String
)
