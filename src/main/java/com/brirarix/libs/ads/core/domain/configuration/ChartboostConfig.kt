/*
 * Provider configuration with an app id and signature; testMode defaults to INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class ChartboostConfig(
    override val id: AdsProvider = AdsProvider.CHARTBOOST,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val appId: String,
    val signature: String
): AdsProviderConfig
