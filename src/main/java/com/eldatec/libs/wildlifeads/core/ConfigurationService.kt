package com.eldatec.libs.wildlifeads.core

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.CadsConfigReceivedEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent

import io.reactivex.Observable

/**
 * Answers which ad types the latest configuration the SDK applied (from the config server or its
 * on-disk copy) enables; none are before one arrives.
 */
class ConfigurationService(private val domainEvents: Observable<DomainEvent>) {

    @Volatile
    private var adsConfig: AdsConfig? = null

    fun start() {
        domainEvents.ofType(CadsConfigReceivedEvent::class.java).subscribe { adsConfig = it.adsConfig }
    }

    fun areBannersEnabled() = isEnabled(AdType.BANNER)

    fun areRewardedsEnabled() = isEnabled(AdType.REWARDED_VIDEO)

    fun areInterstitialsEnabled() = isEnabled(AdType.INTERSTITIAL)

    private fun isEnabled(adType: AdType) = adsConfig?.adTypeEnabled(adType) ?: false
}
