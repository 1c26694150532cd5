/*
 * Provider configuration with no extra fields; id defaults to DUMMY, testMode to INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class DummyConfig(
    override val id: AdsProvider = AdsProvider.DUMMY,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID
): AdsProviderConfig
