/*
 * Captures a banner placement opportunity with a random id and its creation time.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType
import java.util.UUID

data class BannerViewOpportunity(
    val placementName: String
) {
    /**
     * Not a constructor parameter, so equals and hashCode ignore it; two instances with the same
     * placementName compare equal.
     */
    val id: UUID = UUID.randomUUID()
    val timestamp: Long = System.currentTimeMillis()
    val adType: AdType = AdType.BANNER
}
