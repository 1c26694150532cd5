package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.events.WaterfallType

/**
 * Contains the information necessary to uniquely identify a waterfall.
 */
data class WaterfallKey(val adType: AdType, val waterfallType: WaterfallType)
