/*
 * AdMob provider settings holding only the id and test mode, which default to ADMOB and INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class AdMobConfig(
        override val id: AdsProvider = AdsProvider.ADMOB,
        override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID
) : AdsProviderConfig
