/*
 * Holds the immutable auction request payload that toExchangeAuctionBody fills. @Keep stops code
 * shrinking from removing or renaming the class and its properties.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import androidx.annotation.Keep

@Keep
data class ExchangeAuctionBody(
    val publisherId: String,
    val applicationId: String,
    val sdkProvider: String,
    val sdkVersion: String,
    val platform: String,
    val providersData: List<Map<String, Any?>>,
    val mediaType: String,
    val orientation: String,
    val device: ExchangeDeviceBody,
    val user: ExchangeUserDataBody,
    val testMode: Boolean,
    val extraInfo: ExchangeExtraInfo
)
