/*
 * Creates a rewarded video auction and an interstitial auction, stores each in the shared
 * Waterfalls object and starts their caching in sequence. Both auctions are built and stored as
 * soon as invoke runs, before anyone subscribes. The returned Completable only drives the
 * startCache calls. Every Auction gets the same injected collaborators plus the waterfall that
 * Waterfalls returns for its ad type.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.DoCacheWaterfallDefinition
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfalls
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer

import io.reactivex.Completable
import io.reactivex.rxkotlin.toObservable

class InitializeAuctions(
    private val deviceInfoService: DeviceInfoService,
    private val exchangeService: ExchangeService,
    private val adsConfig: AdsConfig,
    private val providers: Map<String, RealTimeBiddingProviderService>,
    private val timer: Timer,
    private val doCacheWaterfallDefinition: DoCacheWaterfallDefinition,
    private val sessionService: SessionService,
    private val regulationConsentService: RegulationConsentService,
    private val uuidGenerator: UUIDGenerator,
    private val eventBus: EventBus
) {
    /**
     * concatMap starts the interstitial cache only after the rewarded video one completes. An
     * error stops the chain and reaches the returned Completable; otherwise completion waits for
     * both.
     */
    operator fun invoke(): Completable =
        createAuctions().toObservable()
            .concatMap { it.startCache().toObservable() }
            .flatMapCompletable { Completable.complete() }

    /**
     * Rewarded video comes first in the list, which fixes the caching order in invoke.
     */
    private fun createAuctions(): List<Auction> {
        val rewardedVideoAuction = createAuction(AdType.REWARDED_VIDEO)
        Waterfalls.rewardedVideoAuction = rewardedVideoAuction
        val interstitialAuction = createAuction(AdType.INTERSTITIAL)
        Waterfalls.interstitialAuction = interstitialAuction
        return listOf(rewardedVideoAuction, interstitialAuction)
    }

    private fun createAuction(
        adType: AdType
    ) = Auction(adType, adsConfig, exchangeService, deviceInfoService, providers, timer,
        doCacheWaterfallDefinition, sessionService, regulationConsentService, uuidGenerator, eventBus,
        Waterfalls.getWaterfallFor(adType, false))
}
