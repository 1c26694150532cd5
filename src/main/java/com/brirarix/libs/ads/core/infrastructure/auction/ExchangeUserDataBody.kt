package com.brirarix.libs.ads.core.infrastructure.auction

import androidx.annotation.Keep

/**
 * User data sent along with Exchange notifications.
 */
@Keep
data class ExchangeUserDataBody(
    val sessionId: String,
    val fiu: String,
    val customUserId: String,
    val gdprStatus: Int
)
