/*
 * Runs a real-time-bidding auction for one ad type and hands the winning bid to the waterfall
 * caching step. startCache first builds a fresh context (id plus start time). It then reports the
 * exchange as disabled, reuses a stored bid that is still valid, or requests a new bid built from
 * device, session, consent and config data. Each exchange response is published on the event bus,
 * a winning response becomes a Bid, and that bid's provider is passed to
 * doCacheWaterfallDefinition. Every event builder reads the lateinit context, so startCache must
 * run first; hasCache and getCachedBid read the bid stored by an earlier start.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.DoCacheWaterfallDefinition
import com.brirarix.libs.ads.core.domain.RealTimeBiddingWaterfallDefinition
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.WaterfallDefinitionInformation
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.AuctionRequestEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.ExchangeDisabledEvent
import com.brirarix.libs.ads.core.domain.events.ExchangeEndpoints
import com.brirarix.libs.ads.core.domain.events.ExchangeLatencyFailedEvent
import com.brirarix.libs.ads.core.domain.events.ExchangeLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.exceptions.ProviderIdNotFoundException
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultAlreadyCached
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponseError
import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponseWithBidAvailable
import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponseWithNoBidAvailable
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfo
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * providers is keyed by provider id: only ids present here can have their bids cached, and only
 * entries with placements in adsConfig contribute provider data to a request.
 */
class Auction(
    private val adType: AdType,
    private val adsConfig: AdsConfig,
    internal val exchangeService: ExchangeService,
    private val deviceInfoService: DeviceInfoService,
    private val providers: Map<String, RealTimeBiddingProviderService>,
    private val timer: Timer,
    private val doCacheWaterfallDefinition: DoCacheWaterfallDefinition,
    private val sessionService: SessionService,
    private val regulationConsentService: RegulationConsentService,
    private val uuidGenerator: UUIDGenerator,
    internal val eventBus: EventBus,
    private val waterfall: Waterfall
) {

    /**
     * Replaced on every startCache call; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: BidCacheContext
    internal val log = Logger(this, LoggingPackage.EXCHANGE)
    /**
     * Stays null until a winning bid maps to a known provider. Nothing in this class clears it;
     * markBidAsShown only changes a flag on it.
     */
    private var bid: Bid? = null

    /**
     * The when branches are checked in order, so a blank tracking id is reported before a disabled
     * RTB configuration. An empty Maybe becomes AdCacheResultProviderFail("No bid available"),
     * which covers no bid, a filtered error response, or a swallowed exception. retry(2)
     * resubscribes up to two more times, three attempts in all, and each attempt repeats the
     * device lookup and the exchange request.
     */
    fun startCache(): Single<AdCacheResult> {
        context = createContext(waterfall)
        val trackingId = waterfall.trackingId
        return when {
            // Blank covers null, "" and whitespace-only ids; isNullOrBlank smart-casts nothing
            // here, so the nullable id is passed on.
            trackingId.isNullOrBlank() -> logAndSendExchangeDisabledEvent(trackingId, "TrackingId is empty for $adType")
            isRtbDisabled() -> logAndSendExchangeDisabledEvent(trackingId, "RTB configuration is set to inactive")
            // The stored bid is reused without a new request while it is still valid at the
            // current time and its provider still reports a cached bid.
            hasCache() -> Single.just<AdCacheResult>(AdCacheResultAlreadyCached(bid!!.providerId, bid!!.adType)).also {
                log.debug(
                    "Bid is still valid",
                    mapOf(
                        "type" to LogType.EXCHANGE,
                        "bid.adType" to bid?.adType,
                        "bid.auctionId" to bid?.auctionId,
                        "bid.placementId" to bid?.placementId,
                        "bid.providerId" to bid?.providerId,
                        "bid.waterfallPosition" to bid?.waterfallPosition
                    )
                )
            }
            else ->
                getBidRequest(trackingId)
                    .flatMap<AdCacheResult> {
                        // A winning provider missing from the map yields a failure result and
                        // leaves the previously stored bid untouched.
                        if (it.providerId !in providers) {
                            Maybe.just(AdCacheResultProviderFail("Provider does not exists or is not imported"))
                        } else {
                            // The definition carries the bid's own waterfall position with
                            // isFallback false, and cacheId reuses context.id so cache results
                            // match the exchange events. The tracking id here comes from
                            // adsConfig, while the request itself used waterfall.trackingId.
                            val cacheResult = providers
                                .get(it.providerId)
                                ?.let { realTimeBiddingProviderService ->
                                    doCacheWaterfallDefinition.invoke(
                                        WaterfallDefinitionInformation(
                                            definition = it.toWaterfallDefinition(realTimeBiddingProviderService),
                                            isFallback = false,
                                            waterfallPosition = it.waterfallPosition,
                                            waterfallSize = waterfall.size,
                                            trackingId = adsConfig.getTrackingId(adType)
                                        ),
                                        cacheId = context.id
                                    ).toMaybe()
                                }
                            // The bid is stored only once caching has been started
                            bid = it
                            cacheResult
                        }
                    }
                    .toSingle(AdCacheResultProviderFail("No bid available"))
                    .retry(2)
        }
    }

    /**
     * Has no effect when no bid has been stored.
     */
    fun markBidAsShown() {
        bid?.shown = true
    }

    /**
     * getCachedBid is non-null only when providerHasCache found an entry for the bid's provider,
     * so the lookup below normally succeeds; a missing entry throws IllegalStateException through
     * error().
     */
    fun getCacheWaterfallDefinition(): RealTimeBiddingWaterfallDefinition? {
        val bid = getCachedBid()

        return bid?.let {
            val realTimeBiddingProviderService = providers[bid.providerId]?:error("realTimeBiddingProviderService ${bid.providerId} not found")
            bid.toWaterfallDefinition(realTimeBiddingProviderService)
        }
    }

    /**
     * fromCallable defers the log and the event until subscription, so each subscriber publishes
     * one ExchangeDisabledEvent. context must already be set, which startCache does before
     * choosing this branch.
     */
    private fun logAndSendExchangeDisabledEvent(trackingId: String?, reason: String): Single<AdCacheResult> {
        return Single.fromCallable<AdCacheResult> {
            log.debug(
                "exchange disabled",
                mapOf("type" to LogType.EXCHANGE, "reason" to reason)
            )
            eventBus.onNext(createExchangeDisabledEvent(trackingId, reason))
            AdCacheResultProviderFail(reason)
        }
    }

    /**
     * Every exchange outcome is published as an event before filtering, so no-bid and error
     * responses are still reported even though only GetBidResponseWithBidAvailable continues to
     * createBid.
     */
    private fun getBidRequest(trackingId: String?): Maybe<Bid> {
        return deviceInfoService
            .get()
            .flatMapMaybe { deviceInfo ->
                exchangeService.requestBid(createBidRequest(adType, trackingId, deviceInfo))
                    .doOnSubscribe {
                        // Runs on each subscription, so every retry of startCache publishes
                        // another AuctionRequestEvent.
                        eventBus.onNext(createAuctionRequestEvent())
                    }
                    .doOnSuccess { bidResponse ->
                        when (bidResponse) {
                            is GetBidResponseWithBidAvailable -> eventBus.onNext(
                                createExchangeSuccessWithBidEvent(bidResponse.bidResponse)
                            )
                            is GetBidResponseWithNoBidAvailable -> eventBus.onNext(
                                createExchangeSuccessWithNoBidEvent(bidResponse.auctionId)
                            )
                            is GetBidResponseError -> eventBus.onNext(
                                createExchangeLatencyFailedEvent(bidResponse.error)
                            )
                        }
                    }
                    .filter { it is GetBidResponseWithBidAvailable }
                    .map { it as GetBidResponseWithBidAvailable }
                    .map { createBid(it.bidResponse) }
                    .onErrorResumeNext { error: Throwable ->
                        if (error is ProviderIdNotFoundException) {
                            // Raised by createBid when adsConfig has no placement for the winning
                            // provider and ad type.
                            log.warning(
                                "placement id not found for auction winner",
                                mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "providerId" to error.providerId,
                                    "adType" to error.adType
                                )
                            )
                        } else {
                            log.error("unknown error", mapOf("type" to LogType.EXCHANGE, "error" to error), error)
                        }
                        // Exceptions from the exchange call or createBid end here as an empty
                        // Maybe, so the retry in startCache never sees them. Only failures outside
                        // this inner chain, such as deviceInfoService or the caching step, reach
                        // that retry.
                        Maybe.empty()
                    }
            }
    }

    /**
     * sessionService is read on every request. customUserId falls back to the first-install id, so
     * with customUserId null and firstInstallId "f1", both fiu and customUserId carry "f1".
     */
    internal fun createBidRequest(
        adType: AdType,
        trackingId: String?,
        deviceInfo: DeviceInfo
    ): BidRequest {
        val sessionInfo = sessionService.get()
        return BidRequest(
            trackingId,
            BidRequestAuction(
                adType = adType,
                appConfig = BidRequestAppConfig(
                    publisherId = adsConfig.publisherId,
                    applicationId = adsConfig.applicationId,
                    sdkProvider = adsConfig.sdkProvider,
                    sdkVersion = deviceInfo.sdkVersion
                ),
                userData = BidRequestUserData(
                    sessionId = sessionInfo.sessionId,
                    fiu = sessionInfo.firstInstallId,
                    userType = sessionInfo.userType,
                    gdprConsentStatus = regulationConsentService.getCurrentGDPRConsentStatus(),
                    customUserId = sessionInfo.customUserId ?: sessionInfo.firstInstallId
                ),
                deviceInfo = BidRequestDeviceInfo(
                    userAgent = deviceInfo.userAgent,
                    geoLocationInfo = deviceInfo.geoLocationInfo,
                    ipv4 = deviceInfo.ipv4,
                    deviceType = deviceInfo.deviceType,
                    make = deviceInfo.make,
                    model = deviceInfo.model,
                    os = deviceInfo.os,
                    osVersion = deviceInfo.osVersion,
                    hardwareVersion = deviceInfo.hardwareVersion,
                    orientation = deviceInfo.orientation,
                    screenWidthPixels = deviceInfo.screenWidthPixels,
                    screenHeightPixels = deviceInfo.screenHeightPixels,
                    language = deviceInfo.language,
                    carrier = deviceInfo.carrier,
                    deviceConnectionType = deviceInfo.deviceConnectionType,
                    idForAdvertiser = deviceInfo.idForAdvertiser
                ),
                providersData = getProvidersData(adsConfig, adType),
                testModeActive = adsConfig.isTestModeActive
            )
        )
    }

    /**
     * The UUID becomes the request and cache id of every event, and the timestamp is the start
     * point for all durations.
     */
    private fun createContext(waterfall: Waterfall): BidCacheContext = BidCacheContext(
        uuidGenerator.next(),
        timer.currentTimeMillis(),
        null,
        waterfall.adType
    )

    /**
     * A null waterfall tracking id is reported as an empty string.
     */
    internal fun createAuctionRequestEvent() =
        AuctionRequestEvent(
            adType = adType,
            trackingId = waterfall.trackingId ?: "",
            requestId = context.id,
            size = waterfall.size,
            waterfallType = waterfall.waterfallType()
        )

    /**
     * A missing placement only logs a warning here and the event still goes out with an empty
     * placementId. createBid then throws for the same response, so the result becomes "No bid
     * available".
     */
    internal fun createExchangeSuccessWithBidEvent(bidResponse: BidResponse): ExchangeLatencySuccessEvent {
        val placementId = adsConfig.placementIdFor(bidResponse.providerId, adType).orEmpty()

        if (placementId.isEmpty()) {
            log.warning(
                "no placement id in bid",
                mapOf(
                    "type" to LogType.EXCHANGE,
                    "provider" to bidResponse.providerId,
                    "adType" to bidResponse.adType,
                    "auctionId" to bidResponse.auctionId
                )
            )
        }

        // duration is measured from the auction start: a context timestamp of 1000 and a current
        // time of 1350 give 350.
        return ExchangeLatencySuccessEvent(
            adType = adType,
            trackingId = waterfall.trackingId ?: "",
            cacheId = context.id,
            waterfallSize = waterfall.size,
            providerId = bidResponse.providerId,
            placementId = placementId,
            mergePosition = bidResponse.waterfallPosition,
            endpoint = ExchangeEndpoints.merge,
            duration = timer.currentTimeMillis() - context.timestamp,
            waterfallType = waterfall.waterfallType(),
            auctionId = bidResponse.auctionId
        )
    }

    /**
     * Fixed placeholder values mark a completed auction with no winner; mergePosition is 0 for the
     * same reason.
     */
    internal fun createExchangeSuccessWithNoBidEvent(auctionId: String): ExchangeLatencySuccessEvent {
        return ExchangeLatencySuccessEvent(
            adType = adType,
            trackingId = waterfall.trackingId ?: "",
            cacheId = context.id,
            waterfallSize = waterfall.size,
            providerId = "no_provider",
            placementId = "no_placement_id",
            mergePosition = 0,
            endpoint = ExchangeEndpoints.merge,
            duration = timer.currentTimeMillis() - context.timestamp,
            waterfallType = waterfall.waterfallType(),
            auctionId = auctionId
        )
    }

    /**
     * timeToFillInMillis uses the same start-time subtraction as the success events.
     */
    internal fun createExchangeLatencyFailedEvent(throwable: Throwable) =
        ExchangeLatencyFailedEvent(
            adType = adType,
            trackingId = waterfall.trackingId ?: "",
            requestId = context.id,
            size = waterfall.size,
            source = ExchangeEndpoints.merge,
            failure = throwable,
            timeToFillInMillis = timer.currentTimeMillis() - context.timestamp,
            waterfallType = waterfall.waterfallType()
        )

    /**
     * Uses the tracking id passed in rather than the waterfall's, turning null into an empty
     * string.
     */
    private fun createExchangeDisabledEvent(trackingId: String?, reason: String) =
        ExchangeDisabledEvent(
            adType = adType,
            trackingId = trackingId ?: "",
            requestId = context.id,
            size = waterfall.size,
            source = ExchangeEndpoints.merge,
            reason = reason,
            waterfallType = waterfall.waterfallType()
        )

    /**
     * Unlike the success event, a bid cannot exist without a placement id. Its timestamp records
     * creation time, and isValid is later compared against the current time.
     */
    @Throws(ProviderIdNotFoundException::class)
    internal fun createBid(response: BidResponse): Bid {
        val placementId = adsConfig.placementIdFor(response.providerId, response.adType)
            ?: throw ProviderIdNotFoundException(response.providerId, response.adType)

        return Bid(
            auctionId = response.auctionId,
            adType = response.adType,
            payload = response.payload,
            providerId = response.providerId,
            placementId = placementId,
            waterfallPosition = response.waterfallPosition,
            timestamp = timer.currentTimeMillis()
        )
    }

    /**
     * Providers without placements in adsConfig are skipped, and those returning null data for
     * this ad type are dropped.
     */
    private fun getProvidersData(adsConfig: AdsConfig, adType: AdType): List<BidRequestProviderData> {
        return providers
            .filter { adsConfig.hasPlacements(it.key) }
            .values
            .mapNotNull { it.getProviderData(adType) }
    }

    /**
     * Banners never go through the exchange, whatever adsConfig says.
     */
    private fun isRtbDisabled() = adType == AdType.BANNER || adsConfig.isRtbDisabled

    /**
     * False when no bid has been stored yet.
     */
    fun hasCache() = bid?.let { isCachedAndValid(it) } ?: false

    private fun isCachedAndValid(bid: Bid) =
        bid.isValid(timer.currentTimeMillis()) && providerHasCache(bid)

    /**
     * A provider id missing from the map counts as having no cache.
     */
    private fun providerHasCache(bid: Bid) =
        providers[bid.providerId]?.hasBidCache(adType) ?: false

    /**
     * Rechecks validity on every call, so a bid stored earlier can return null later once it has
     * expired or the provider's cache is gone.
     */
    fun getCachedBid() = if (hasCache()) bid else null
}
