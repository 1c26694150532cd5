/*
 * IronSource provider settings carry only an app key; id defaults to IRONSOURCE and testMode to
 * INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class IronSourceConfig(
    override val id: AdsProvider = AdsProvider.IRONSOURCE,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val appKey: String
) : AdsProviderConfig
