/*
 * Provider configuration that adds only an app id; testMode defaults to INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class FyberConfig(
    override val id: AdsProvider = AdsProvider.FYBER,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val appId: String
): AdsProviderConfig
