/*
 * Shows a fullscreen ad at a given location from merged cached waterfall entries, and reports each
 * outcome as an event on the event bus. invoke merges the entries for the ad type and throws if
 * the merge is rejected. It then tries the primary merged entries and, only if none showed, the
 * fallback entries. Each list passes through canDisplay, which checks the policy and whether the
 * list is empty, before doDisplay tries its entries one by one until one starts a view. Per entry,
 * session state for the last view request and saved shows is updated; real-time-bidding entries
 * also mark the auction bid as shown and send a fire-and-forget impression notification to the
 * exchange.
 */
package com.brirarix.libs.ads.core.actions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.CacheableWaterfall
import com.brirarix.libs.ads.core.domain.InternetConnectionService
import com.brirarix.libs.ads.core.domain.RealTimeBiddingWaterfallDefinition
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.Auction
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DisplayFailedEvent
import com.brirarix.libs.ads.core.domain.events.DisplayOpportunityEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.MissedOpportunityEvent
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.events.WaterfallType
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.waterfalls.CacheContext
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.domain.waterfalls.CachedProvider
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallResultRejected
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallResultSuccess
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallService
import com.brirarix.libs.ads.core.domain.waterfalls.MergedCachedEntries
import com.brirarix.libs.ads.core.domain.waterfalls.MergedEntry
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable

import java.util.concurrent.TimeUnit

/**
 * auction is nullable; when it is null, marking a bid as shown is skipped and nothing else in the
 * display flow changes.
 */
internal class DisplayFullscreenAd(
    private val cacheableWaterfall: Waterfall,
    private val auction: Auction?,
    private val eventBus: EventBus,
    private val uuidGenerator: UUIDGenerator,
    private val timer: Timer,
    private val exchangeService: ExchangeService,
    private val adsConfig: AdsConfig,
    private val internetConnectionService: InternetConnectionService,
    private val sessionService: SessionService,
    private val deviceInfoService: DeviceInfoService,
    private val policyComplianceService: PolicyComplianceService,
    private val mergeWaterfallService: MergeWaterfallService,
    private val cacheRoutineStatusRepo: CacheRoutineStatusRepository,
    private val regulationConsentService: RegulationConsentService
) {

    private val logger = Logger(this, LoggingPackage.DISPLAY)

    /**
     * Nothing runs until the returned Completable is subscribed, because the merge is deferred in
     * fromCallable; a rejected merge or any thrown error ends it with onError and shows nothing.
     */
    operator fun invoke(location: String) =
            Single.fromCallable {
                mergeWaterfallService.mergeEntries(cacheableWaterfall.adType)
            }
                    .map {
                        // A result that is not rejected passes through unchanged and is later cast
                        // to MergeWaterfallResultSuccess; a rejected one has its error logged, and
                        // that error is then thrown so the stream fails.
                        it.takeIf { it !is MergeWaterfallResultRejected }
                                ?: throw (it as MergeWaterfallResultRejected).error.apply {
                                    logger.error(
                                            "error merging the waterfall",
                                            mapOf("type" to LogType.CACHE),
                                            this)
                                }
                    }
                    .flatMapCompletable { result ->
                        val cacheContext = cacheRoutineStatusRepo.get(cacheableWaterfall.adType, WaterfallType.primary)
                        // -1 means no cache routine status exists for the primary waterfall of
                        // this ad type; the same -1 appears in the opportunity and
                        // missed-opportunity events.
                        val lastVisitedPositionInWaterfall = cacheContext?.lastVisitedPosition ?: -1
                        val cacheId = cacheContext?.id.orEmpty()
                        // One opportunity id is shared by the primary attempt, the fallback
                        // attempt and every event they emit, so all of them can be linked to one
                        // display request.
                        val opportunityId = uuidGenerator.next()

                        val result = result as MergeWaterfallResultSuccess
                        displayIfAdTypeEnabled(result.waterfallEntries, cacheContext, opportunityId, location)
                                .doOnSubscribe {
                                    // Emitted on subscription to the primary attempt, so exactly
                                    // one opportunity event goes out before any policy or
                                    // emptiness check, even when both lists then fail; the
                                    // fallback attempt is chained afterwards and emits no second
                                    // opportunity event.
                                    trackDisplayOpportunity(opportunityId, result.waterfallEntries.originalWaterfall, location, lastVisitedPositionInWaterfall, cacheId, result.waterfallEntries.toEventAttribute())
                                }
                                .flatMap { adIsDisplayed ->
                                    if (adIsDisplayed) Single.just(true)
                                    else displayIfAdTypeEnabled(result.fallbackEntries, cacheContext, opportunityId, location)
                                }
                                .doOnSuccess {
                                    // Reached only when both the primary and the fallback attempts
                                    // returned false; the event still carries the primary
                                    // waterfall's data, not the fallback's.
                                    if (!it) { // if nothing was displayed
                                        trackMissedOpportunity(opportunityId, location, result.waterfallEntries.originalWaterfall, lastVisitedPositionInWaterfall, cacheId, result.waterfallEntries.toEventAttribute())
                                    }
                                }
                                .toCompletable()
                    }

    private fun trackDisplayOpportunity(
            opportunityId: String,
            waterfall: Waterfall,
            location: String,
            lastVisitedPosition: Int,
            cacheId: String,
            cachedProviders: List<CachedProvider>
    ) {
        logger.debug("AdShowEvent", mapOf("type" to LogType.DISPLAY, "event" to "ViewOpportunity"))
        // The ad type comes from the injected waterfall, while the tracking id, size and type come
        // from the merged list's original waterfall.
        val event = DisplayOpportunityEvent(cacheableWaterfall.adType, opportunityId, waterfall.trackingId, location, waterfall.size, lastVisitedPosition, cacheId, waterfall.waterfallType(), cachedProviders)
        eventBus.onNext(event)
    }

    private fun trackMissedOpportunity(
            opportunityId: String,
            location: String,
            waterfall: Waterfall,
            lastVisitedPositionInWaterfall: Int,
            cacheId: String,
            cachedProviders: List<CachedProvider>
    ) {
        logger.debug("AdShowEvent", mapOf("type" to LogType.DISPLAY, "event" to "MissedOpportunity"))
        val event = MissedOpportunityEvent(waterfall.adType, opportunityId, waterfall.trackingId, location, waterfall.size, lastVisitedPositionInWaterfall, true, cacheId, waterfall.waterfallType(), cachedProviders)
        eventBus.onNext(event)
    }


    private fun displayIfAdTypeEnabled(
            mergedCachedEntries: MergedCachedEntries,
            cacheContext: CacheContext?,
            opportunityId: String,
            location: String
    ): Single<Boolean> {
        // The checks run lazily at subscription, so any DisplayFailedEvent from canDisplay is
        // emitted only when this attempt is actually subscribed.
        return Single.fromCallable {
            canDisplay(mergedCachedEntries, cacheContext, opportunityId, location)
        }
                .flatMap { adCanBeDisplayed ->
                    if (adCanBeDisplayed) {
                        doDisplay(opportunityId, location, mergedCachedEntries, cacheContext)
                    } else {
                        Single.just(false)
                    }
                }
    }

    /**
     * Returns false after emitting exactly one DisplayFailedEvent. The policy check comes first,
     * so a policy rejection is reported even when the list is also empty.
     */
    private fun canDisplay(
            mergedCachedEntries: MergedCachedEntries,
            cacheContext: CacheContext?,
            opportunityId: String,
            location: String
    ): Boolean {
        val originalWaterfall = mergedCachedEntries.originalWaterfall
        val enabled = policyComplianceService.adsEnabled(originalWaterfall.adType, adsConfig)
        if (enabled is ShowAdPolicyReject) {
            trackDisplayFailedEvent(enabled.displayFailedReason, originalWaterfall, opportunityId, location, cacheContext, mergedCachedEntries.toEventAttribute())
            return false
        }

        if (mergedCachedEntries.isEmpty()) {
            // Reason priority: the merged list's own reasonForEmpty, then NO_INTERNET_CONNECTION
            // when the network is down, otherwise EMPTY_WATERFALL.
            val reason = mergedCachedEntries.reasonForEmpty ?: if (!internetConnectionService.isNetworkAvailable()) DisplayFailedReason.NO_INTERNET_CONNECTION else DisplayFailedReason.EMPTY_WATERFALL
            trackDisplayFailedEvent(reason, originalWaterfall, opportunityId, location, cacheContext, mergedCachedEntries.toEventAttribute())
            return false
        }

        return true
    }

    internal fun doShowAd(
            mergedEntry: MergedEntry,
            location: String
    ): Observable<AdShowEvent> {
        // Returns the entry's own show stream; doDisplay depends on it emitting AdShowEvents and
        // completing so that the next entry can be tried.
        return mergedEntry.originalWaterfallEntry.show(location)
    }

    private fun doDisplay(
            opportunityId: String,
            location: String,
            mergedCachedEntries: MergedCachedEntries,
            cacheContext: CacheContext?
    ): Single<Boolean> {
        // One stopwatch per attempt, so view-event durations are milliseconds since doDisplay
        // built this chain, not since each entry's request.
        val stopwatch = timer.createStopwatch().start()

        val cacheId = cacheContext?.id.orEmpty()

        // concatMap subscribes to one entry's show stream at a time, in list order, and moves to
        // the next entry only after the previous stream completes. Before each show it stamps the
        // last view request time and tracks a ViewRequest event.
        return mergedCachedEntries.entries.toObservable()
                .concatMap { mergedEntry ->
                    sessionService.updateLastViewRequestForAdType(mergedEntry.originalWaterfallEntry.adType, timer.currentTimeMillis())
                    trackViewEvent(AdShowEvent.viewRequest(), mergedCachedEntries, mergedEntry, opportunityId, location, stopwatch.elapsed(TimeUnit.MILLISECONDS), cacheId)
                    doShowAd(mergedEntry, location)
                            .onErrorReturn {
                                AdShowEvent.viewError()
                            }
                            .doOnNext { event ->
                                val duration = stopwatch.elapsed(TimeUnit.MILLISECONDS)
                                trackViewEvent(event, mergedCachedEntries, mergedEntry, opportunityId, location, duration, cacheId)
                                val isViewStarted = event.adShowEventName == AdShowEventName.ViewStarted
                                val isViewClosed = event.adShowEventName == AdShowEventName.ViewClosed
                                val isViewError = event.adShowEventName == AdShowEventName.ViewError
                                val adType = mergedEntry.originalWaterfallEntry.adType
                                val realTimeBidding = mergedEntry.originalWaterfallEntry.isRealTimeBidding

                                // A bid is counted as shown on ViewStarted or ViewError, but the
                                // exchange is notified only on ViewStarted.
                                fun markBidAsShown() {
                                    if (realTimeBidding && (isViewStarted || isViewError)) {
                                        auction?.markBidAsShown()
                                    }
                                }

                                fun resetLastViewRequest() {
                                    if (isViewClosed || isViewError) {
                                        // Clears the last view request timestamp, set before the
                                        // show, once the view has closed or failed.
                                        sessionService.updateLastViewRequestForAdType(adType, 0)
                                    }
                                }

                                fun notifyBidImpression() {
                                    if (realTimeBidding && isViewStarted) {
                                        notifyImpression(mergedEntry, opportunityId)
                                    }
                                }

                                // These run in order on every event: reset the last view request,
                                // notify the exchange, then mark the bid as shown; each one checks
                                // its own event conditions.
                                resetLastViewRequest()
                                notifyBidImpression()
                                markBidAsShown()

                                if (isViewStarted) {
                                    // Records a show for the ad type only when the view actually
                                    // started.
                                    sessionService.saveShowForAdType(adType)
                                }
                            }
                }
                .takeWhile { it.adShowEventName != AdShowEventName.ViewClosed }
                .toList()
                .filter { events -> !events.map { it.adShowEventName == AdShowEventName.ViewStarted }.contains(true) }
                .flatMap { events ->
                    Completable.fromCallable {
                        logger.debug("error displaying ad for ${mergedCachedEntries.originalWaterfall.adType}", mapOf("type" to LogType.DISPLAY_ERROR, "context" to cacheContext))
                        // The merged list's reasonForEmpty wins; only when it is null is the
                        // reason worked out from the collected show events.
                        val reason = mergedCachedEntries.reasonForEmpty ?: detectFailedReason(events)
                        trackDisplayFailedEvent(reason, mergedCachedEntries.originalWaterfall, opportunityId, location, cacheContext, mergedCachedEntries.toEventAttribute())
                    }.andThen(Maybe.just(false))
                }
                .doOnComplete { stopwatch.stop() }
                .toSingle(true)
    }

    internal fun trackDisplayFailedEvent(
            reason: DisplayFailedReason,
            waterfall: Waterfall,
            opportunityId: String,
            location: String,
            cacheContext: CacheContext?,
            cachedProviders: List<CachedProvider>
    ) {
        logger.debug("AdShowEvent", mapOf("type" to LogType.DISPLAY_ERROR, "event" to "DisplayFailed"))
        val adType = waterfall.adType
        // A null tracking id becomes an empty string in the failure event.
        val trackingId = waterfall.trackingId.orEmpty()
        val size = waterfall.size
        val waterfallType = waterfall.waterfallType()
        val lastVisitedPositionInWaterfall = cacheContext?.lastVisitedPosition ?: -1
        val cacheId = cacheContext?.id.orEmpty()
        val event = DisplayFailedEvent(adType, opportunityId, trackingId, location, size, waterfallType, reason, lastVisitedPositionInWaterfall, cacheId, cachedProviders)
        eventBus.onNext(event)
    }

    internal fun trackViewEvent(adShowEvent: AdShowEvent, mergedCachedEntries: MergedCachedEntries, mergedEntry: MergedEntry, opportunityId: String, location: String,
                                duration: Long, cacheId: String) {
        logger.debug("AdShowEvent", mapOf("type" to LogType.DISPLAY, "event" to adShowEvent.adShowEventName))
        // Empty for entries that do not use real-time bidding.
        val auctionId = getAuctionId(mergedEntry)
        val event = DisplayEvent(adShowEvent.adShowEventName, mergedEntry.originalWaterfallEntry.adType, mergedCachedEntries.originalWaterfall.waterfallType(),
                opportunityId, mergedCachedEntries.originalWaterfall.trackingId, mergedEntry.originalWaterfallEntry.providerId, mergedEntry.originalWaterfallEntry.placementId,
                mergedEntry.positionOnOriginalWaterfall, mergedCachedEntries.originalWaterfall.size, ProviderType.from(mergedEntry.originalWaterfallEntry.isRealTimeBidding),
                location, cacheId, duration, auctionId)
        eventBus.onNext(event)
    }

    private fun getAuctionId(mergedEntry: MergedEntry): String {
        // The cast assumes that every real-time-bidding entry is a
        // RealTimeBiddingWaterfallDefinition; for any other entry it throws a ClassCastException.
        return if (mergedEntry.originalWaterfallEntry.isRealTimeBidding) (mergedEntry.originalWaterfallEntry as RealTimeBiddingWaterfallDefinition).auctionId else ""
    }

    internal fun detectFailedReason(events: List<AdShowEvent>): DisplayFailedReason {
        // Looks for a view request among the events the providers' show streams emitted; the
        // ViewRequest tracked by doDisplay before each show is not part of that list. The check
        // relies on AdShowEvent equality.
        val viewWasNotRequested = !events.contains(AdShowEvent.viewRequest())
        if (viewWasNotRequested) {
            // With no view request, the reason is a lost connection when offline, otherwise that
            // no ad was available.
            return if (!internetConnectionService.isNetworkAvailable()) DisplayFailedReason.NO_INTERNET_CONNECTION else DisplayFailedReason.NO_AD_AVAILABLE
        }
        // When a view was requested, the reason depends on the injected waterfall's ad type; the
        // when covers the three ad types handled here.
        return when (cacheableWaterfall.adType) {
            AdType.BANNER -> DisplayFailedReason.UNKNOWN_REASON
            AdType.INTERSTITIAL -> DisplayFailedReason.INTERSTITIAL_ADNET_ERROR
            AdType.REWARDED_VIDEO -> DisplayFailedReason.REWARDED_VIDEO_ADNET_ERROR
        }
    }

    internal fun notifyImpression(mergedEntry: MergedEntry, opportunityId: String) {
        // The notification runs in its own subscription, held by RxUtils, so its result never
        // delays or changes the display outcome; failures are only logged.
        RxUtils.addToSubscriptions(
                deviceInfoService.get()
                        .flatMapCompletable { deviceInfo ->
                            val session = sessionService.get()
                            val notificationRequest = NotificationRequest(
                                    getAuctionId(mergedEntry),
                                    adsConfig.publisherId,
                                    adsConfig.applicationId,
                                    adsConfig.sdkProvider,
                                    deviceInfo.sdkVersion,
                                    Platform.Android,
                                    mergedEntry.originalWaterfallEntry.providerId,
                                    cacheableWaterfall.adType,
                                    opportunityId,
                                    "${timer.currentTimeMillis()}",
                                    session.firstInstallId,
                                    session.sessionId,
                                    session.userType,
                                    regulationConsentService.getCurrentGDPRConsentStatus(),
                                    // falls back to the install id when no custom user id is set
                                    session.customUserId ?: session.firstInstallId
                            )
                            // Runs once device info arrives; the session is read at that moment,
                            // not when the view started.
                            exchangeService.notifyImpression(notificationRequest)
                        }
                        .subscribeBy(
                                onComplete = { logger.debug("Notify impression was sent to exchange", mapOf("type" to LogType.EXCHANGE)) },
                                onError = { error -> logger.error("Notify impression to exchange failed", mapOf("type" to LogType.EXCHANGE_ERROR), error) }
                        )
        )
    }

}
