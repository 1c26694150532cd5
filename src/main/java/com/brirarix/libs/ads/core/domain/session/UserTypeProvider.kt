/*
 * A one-method source of the current user type, and a count and last show time for each ad type.
 */
package com.brirarix.libs.ads.core.domain.session

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType

fun interface UserTypeProvider {
    fun get(): UserType
}

data class ShownInformation(
    val adType: AdType,
    val shows: Int,
    val lastShowTimeStamp: Long
)
