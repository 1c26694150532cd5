/*
 * Bundles the inputs for one bid request auction: ad type, app, user and device details,
 * per-provider data and a test-mode flag.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType

/**
 * A plain class, so instances compare by reference and have no copy().
 */
class BidRequestAuction(

        val adType: AdType,
        val appConfig: BidRequestAppConfig,
        val userData: BidRequestUserData,
        val deviceInfo: BidRequestDeviceInfo,
        val providersData: List<BidRequestProviderData>,
        val testModeActive: Boolean

)
