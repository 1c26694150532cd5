/*
 * AdColony provider settings: an app id, a list of zone ids, and separate interstitial and
 * rewarded-video zones, with defaults of ADCOLONY and INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class AdColonyConfig(
        override val id: AdsProvider = AdsProvider.ADCOLONY,
        override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
        val appId: String,
        val zoneIds: List<String>,
        val interstitialZoneId: String,
        val rewardedVideoZoneId: String
) : AdsProviderConfig
