/*
 * Mintegral provider settings need both an app key and an app id; id and testMode default to
 * MINTEGRAL and INVALID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class MintegralConfig(
    override val id: AdsProvider = AdsProvider.MINTEGRAL,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val appKey: String,
    val appId: String
) : AdsProviderConfig
