/*
 * Carries user data for a bid request; only the GDPR consent flag can change.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.UserType

data class BidRequestUserData(
    val sessionId: String,
    val fiu: String,
    val userType: UserType,
    var gdprConsentStatus: Boolean,
    val customUserId: String
)
