/*
 * Holds one session's identifiers, install and activity counters, ad state and optional custom
 * user id.
 */
package com.brirarix.libs.ads.core.domain.session

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType

data class SessionInfo(
    val firstInstallId: String,
    val activationDate: String,
    val daysActive: Int,
    val freshInstall: Boolean,
    val sessionId: String,
    val sessionCount: Int,
    var userType: UserType,
    var adShowsInformation: Map<AdType, ShownInformation>,
    var lastViewRequestByAdType: Map<AdType, LastViewRequest>,
    val customUserId: String?
)
