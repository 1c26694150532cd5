/*
 * Pairs an AdType with the time stamp of its latest view request.
 */
package com.brirarix.libs.ads.core.domain.session

import com.brirarix.libs.ads.core.domain.AdType

data class LastViewRequest(
    val adType: AdType,
    val timeStamp: Long
)
