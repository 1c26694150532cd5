/*
 * Watches the domain event stream to report waterfall wins to the ad exchange. An auction latency
 * success event records the latest auction id for its ad type. When a classic entry's ViewStarted
 * display event arrives, that id is taken out and a notification is sent, built from config,
 * device info, session and consent. A failed notification is logged and swallowed so the stream
 * keeps running.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.ExchangeLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.Completable
import io.reactivex.Observable

import java.util.concurrent.ConcurrentHashMap

/**
 * When a classic waterfall entry starts showing after an auction was held for its ad type, tells
 * the exchange that the waterfall won over the bid.
 */
class ExchangeEventsListener(
    private val events: Observable<DomainEvent>,
    private val deviceInfoService: DeviceInfoService,
    private val sessionService: SessionService,
    private val exchangeService: ExchangeService,
    private val adsConfig: AdsConfig,
    private val timer: Timer,
    private val regulationConsentService: RegulationConsentService
) {
    private val log = Logger(this, LoggingPackage.EXCHANGE)
    /**
     * Holds at most one id per ad type. A newer success overwrites the older id, and a display
     * consumes it, so one recorded auction gives at most one won notice.
     */
    private val lastAuctionIds = ConcurrentHashMap<AdType, String>()

    /**
     * Nothing happens until the result is subscribed. It emits no items, because the
     * flatMapCompletable chain is turned back into an Observable, and it ends only when the event
     * stream ends or errors.
     */
    fun start(): Observable<Any> =
        events
            .doOnNext { if (it is ExchangeLatencySuccessEvent && it.auctionId.isNotEmpty()) lastAuctionIds[it.adType] = it.auctionId }
            .filter { it is DisplayEvent && it.type == AdShowEventName.ViewStarted && it.providerType == ProviderType.classic }
            .map { it as DisplayEvent }
            .flatMapCompletable { event ->
                val auctionId = lastAuctionIds.remove(event.adType) ?: return@flatMapCompletable Completable.complete()
                // Displays with no recorded auction for their type complete at once.
                // onErrorComplete stops one failed notice from ending the whole stream.
                notifyWon(event, auctionId).onErrorComplete()
            }
            .toObservable()

    /**
     * Device info is fetched asynchronously first. Session and consent are read when it arrives,
     * and the custom user id falls back to the first install id when null. The timestamp is the
     * current time in milliseconds as a string.
     */
    private fun notifyWon(event: DisplayEvent, auctionId: String): Completable =
        deviceInfoService.get().flatMapCompletable { deviceInfo ->
            val session = sessionService.get()
            exchangeService.notifyWonOnTheWaterfall(
                NotificationRequest(
                    auctionId,
                    adsConfig.publisherId,
                    adsConfig.applicationId,
                    adsConfig.sdkProvider,
                    deviceInfo.sdkVersion,
                    Platform.Android,
                    event.providerId,
                    event.adType,
                    event.opportunityId,
                    "${timer.currentTimeMillis()}",
                    session.firstInstallId,
                    session.sessionId,
                    session.userType,
                    regulationConsentService.getCurrentGDPRConsentStatus(),
                    session.customUserId ?: session.firstInstallId
                )
            )
        }.doOnError { log.error("Notify won on the waterfall failed", mapOf("type" to LogType.EXCHANGE_ERROR), it) }
}
