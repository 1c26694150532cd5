/*
 * Provider configuration with an account id and an interstitial placement; testMode defaults to
 * INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class InMobiConfig(
    override val id: AdsProvider = AdsProvider.INMOBI,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val accountId: String,
    val interstitialPlacement: String
): AdsProviderConfig
