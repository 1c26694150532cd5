package com.brirarix.libs.ads.core.infrastructure.auction

import androidx.annotation.Keep

/**
 * Notify Impression Body
 */
@Keep
data class ExchangeNotificationBody(
    val publisherId: String,
    val applicationId: String,
    val sdkProvider: String,
    val sdkVersion: String,
    val platform: String,
    val providerId: String,
    val mediaType: String,
    val user: ExchangeUserDataBody,
    val impressionId: String,
    val clientTimestamp: String,
    val extraInfo: ExchangeExtraInfo
)
