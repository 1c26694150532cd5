/*
 * Groups the identifiers and context describing one auction notification into a single value.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType

/**
 * Being a data class, its equality and copy go by all fifteen fields; clientTimestamp is kept as a
 * String, not a parsed time.
 */
data class NotificationRequest(
    val auctionId: String,
    val publisherId: String,
    val applicationId: String,
    val sdkProvider: String,
    val sdkVersion: String,
    val platform: Platform,
    val providerId: String,
    val mediaType: AdType,
    val impressionId: String,
    val clientTimestamp: String,
    val fiu: String,
    val sessionId: String,
    val userType: UserType,
    val gdprConsentStatus: Boolean,
    val customUserId: String
)
