/*
 * Reads the current SessionInfo and records ad shows, the latest view request time per AdType, the
 * user type provider and the custom user id.
 */
package com.brirarix.libs.ads.core.domain.session

import com.brirarix.libs.ads.core.domain.AdType

interface SessionService {
    fun get(): SessionInfo
    fun saveShowForAdType(adType: AdType)
    fun updateLastViewRequestForAdType(adType: AdType, timeStamp: Long)
    fun updateUserTypeProvider(userTypeProvider: UserTypeProvider)
    /**
     * Takes a nullable id, so callers can pass null as well as a value.
     */
    fun updateCustomUserId(customUserId: String?)
}
