/*
 * MoPub provider settings carry one ad unit; id defaults to MOPUB and testMode to INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class MoPubConfig(
    override val id: AdsProvider = AdsProvider.MOPUB,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val adUnit: String
) : AdsProviderConfig
