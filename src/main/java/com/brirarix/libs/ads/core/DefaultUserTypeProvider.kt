package com.brirarix.libs.ads.core

import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider

/**
 * Used until the game hands in its own provider: nothing is known of purchases yet.
 */
class DefaultUserTypeProvider : UserTypeProvider {
    override fun get(): UserType = UserType.NON_PAYING_USER_USER_TYPE
}
