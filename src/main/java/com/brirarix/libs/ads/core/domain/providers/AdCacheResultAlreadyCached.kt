/*
 * Reports an already cached ad as a cache result built with true.
 */
package com.brirarix.libs.ads.core.domain.providers

import com.brirarix.libs.ads.core.domain.AdType

class AdCacheResultAlreadyCached(providerId: String, adType: AdType) : AdCacheResult(true)
