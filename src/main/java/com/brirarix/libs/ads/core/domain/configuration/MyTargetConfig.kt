/*
 * MyTarget provider settings add no fields of their own; id and testMode default to MYTARGET and
 * INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class MyTargetConfig(
    override val id: AdsProvider = AdsProvider.MYTARGET,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID
) : AdsProviderConfig
