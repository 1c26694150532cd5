/*
 * Exception for a provider with no placement for an ad type; both stay readable as fields.
 */
package com.brirarix.libs.ads.core.domain.exceptions

import com.brirarix.libs.ads.core.domain.AdType

class ProviderIdNotFoundException(val providerId: String, val adType: AdType) :
    Exception("no placement of $providerId for $adType")
