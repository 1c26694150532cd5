/*
 * Provider configuration with no extra fields; testMode defaults to INVALID unless given.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class FacebookConfig(
    override val id: AdsProvider = AdsProvider.FACEBOOK,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID
): AdsProviderConfig
