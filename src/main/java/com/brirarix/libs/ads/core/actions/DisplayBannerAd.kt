/*
 * Shows a banner by walking a banner waterfall's definitions in order and reporting each step to
 * the event bus. invoke hands the injected waterfall to traverseWaterfallAndShow, which passes
 * each definition to updateTransactionAndTryShow. That method runs two policy checks, reports a
 * view request and subscribes to the definition's banner, forwarding every banner event to
 * trackViewEvents. trackViewEvents turns banner events into bus events and, for real-time bidding
 * definitions, starts notifyImpression, which reports to the exchange on a subscription of its
 * own.
 */
package com.brirarix.libs.ads.core.actions

import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.BannerWaterfall
import com.brirarix.libs.ads.core.domain.DisplayAdTransaction
import com.brirarix.libs.ads.core.domain.WaterfallDefinition
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.toDisplayFailedEvent
import com.brirarix.libs.ads.core.domain.toDisplayOpportunityEvent
import com.brirarix.libs.ads.core.domain.toMissedOpportunityEvent
import com.brirarix.libs.ads.core.domain.toVideoNoRewardedEvent
import com.brirarix.libs.ads.core.domain.toVideoRewardedEvent
import com.brirarix.libs.ads.core.domain.toViewClickEvent
import com.brirarix.libs.ads.core.domain.toViewClosedEvent
import com.brirarix.libs.ads.core.domain.toViewCompletedEvent
import com.brirarix.libs.ads.core.domain.toViewErrorEvent
import com.brirarix.libs.ads.core.domain.toViewRequestEvent
import com.brirarix.libs.ads.core.domain.toViewStartEvent
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable

class DisplayBannerAd(
    private val bannerWaterfall: BannerWaterfall,
    private val eventBus: EventBus,
    private val timer: Timer,
    private val exchangeService: ExchangeService,
    private val adsConfig: AdsConfig,
    private val sessionService: SessionService,
    private val deviceInfoService: DeviceInfoService,
    private val policyComplianceService: PolicyComplianceService,
    private val regulationConsentService: RegulationConsentService
) {

    private val logger = Logger(this, LoggingPackage.DISPLAY)

    /**
     * Always uses the injected bannerWaterfall; the returned stream carries the banner events of
     * each definition tried and ends at a completed view, after the last definition, or with an
     * error.
     */
    operator fun invoke(
        displayAdTransaction: DisplayAdTransaction,
        bannerContainer: BannerContainer
    ): Observable<AdShowEvent> =
        traverseWaterfallAndShow(displayAdTransaction, bannerWaterfall, bannerContainer)

    private fun traverseWaterfallAndShow(
        transaction: DisplayAdTransaction,
        waterfall: BannerWaterfall,
        bannerContainer: BannerContainer
    ): Observable<AdShowEvent> {
        // The display opportunity event inside also is sent while this chain is built, before any
        // subscription, once per call. concatMap tries definitions one after another, so a
        // definition starts only when the previous banner stream completes, e.g. after a policy
        // reject returns empty. takeWhile ends the stream at the first event equal to
        // viewCompleted, drops it and stops later definitions; that event has still been tracked
        // by the doOnNext in updateTransactionAndTryShow.
        return waterfall
            .definitions
            .toObservable()
            .also { eventBus.onNext(transaction.toDisplayOpportunityEvent()) }
            .switchIfEmpty(Observable.defer<WaterfallDefinition> {
                // Runs only when the waterfall has no definitions: on subscription a failed event
                // with EMPTY_WATERFALL and a missed opportunity event are sent, then the stream
                // completes with nothing.
                eventBus.onNext(
                    transaction.toDisplayFailedEvent(
                        DisplayFailedReason.EMPTY_WATERFALL
                    )
                )
                eventBus.onNext(transaction.toMissedOpportunityEvent())
                Observable.empty()
            })
            .concatMap { definition ->
                updateTransactionAndTryShow(definition, transaction, bannerContainer)
            }
            .takeWhile { adShowEvent ->
                adShowEvent != AdShowEvent.viewCompleted()
            }
    }

    // checks the show policies and shows the banner of the given waterfall definition
    private fun updateTransactionAndTryShow(
        definition: WaterfallDefinition,
        transaction: DisplayAdTransaction,
        bannerContainer: BannerContainer
    ): Observable<AdShowEvent> {
        // The view request and events from the shown banner use this updated transaction. The
        // policy rejects below are built from the incoming transaction.
        val updatedTransaction = transaction.withWaterfall(
            bannerWaterfall,
            definition,
            bannerWaterfall.indexOf(definition)
        )

        // A reject sends a failed and a missed opportunity event and returns an empty stream, so
        // concatMap moves on to the next definition.
        val adsEnabledResult = policyComplianceService.adsEnabled(updatedTransaction.adType, adsConfig)
        if (adsEnabledResult is ShowAdPolicyReject) {
            eventBus.onNext(transaction.toDisplayFailedEvent(adsEnabledResult.displayFailedReason))
            eventBus.onNext(transaction.toMissedOpportunityEvent())
            return Observable.empty()
        }

        // Checked for the banner type, the injected waterfall's fallback flag and this
        // definition's real-time bidding flag; a reject is handled like the one above.
        val result = policyComplianceService.shouldShowAd(
            AdType.BANNER,
            adsConfig,
            bannerWaterfall.isFallback,
            definition.isRealTimeBidding
        )
        if (result is ShowAdPolicyReject) {
            eventBus.onNext(transaction.toDisplayFailedEvent(result.displayFailedReason))
            eventBus.onNext(transaction.toMissedOpportunityEvent())
            return Observable.empty()
        }

        // Sent as soon as concatMap reaches this definition, before the banner stream is
        // subscribed.
        trackViewEvents(AdShowEvent.viewRequest(), updatedTransaction)

        // A null banner stream becomes an error, which ends the whole traversal instead of moving
        // to the next definition.
        return definition
            .showBanner(transaction.location, bannerContainer)
            ?.doOnNext { event -> trackViewEvents(event, updatedTransaction) }
            ?: Observable.error(
                Throwable(
                    "missing waterfall definition to show"
                )
            )
    }

    /**
     * Logs every banner event and maps its name to the matching bus event built from the given
     * transaction; names not listed are only logged.
     */
    private fun trackViewEvents(
        adShowEvent: AdShowEvent,
        transaction: DisplayAdTransaction
    ) {
        logger.debug(
            "AdShowEvent",
            mapOf("type" to LogType.DISPLAY, "event" to adShowEvent.adShowEventName)
        )

        when (adShowEvent.adShowEventName) {
            AdShowEventName.ViewStarted -> {
                // The exchange impression notice is started before the view start event is sent
                // and does not hold it up, since notifyImpression only subscribes.
                if (transaction.waterfallDefinition?.isRealTimeBidding == true) {
                    notifyImpression(transaction)
                }
                // Start, error and close events carry the timer's current time; the other events
                // carry none.
                eventBus.onNext(transaction.toViewStartEvent(timer.currentTimeMillis()))
            }
            AdShowEventName.ViewRequest -> eventBus.onNext(transaction.toViewRequestEvent())
            AdShowEventName.ViewCompleted -> eventBus.onNext(transaction.toViewCompletedEvent())
            AdShowEventName.ViewClicked -> eventBus.onNext(transaction.toViewClickEvent())
            AdShowEventName.ViewError -> eventBus.onNext(transaction.toViewErrorEvent(timer.currentTimeMillis()))
            AdShowEventName.ViewClosed -> eventBus.onNext(transaction.toViewClosedEvent(timer.currentTimeMillis()))
            AdShowEventName.VideoRewarded -> eventBus.onNext(transaction.toVideoRewardedEvent())
            AdShowEventName.VideoNotRewarded -> eventBus.onNext(transaction.toVideoNoRewardedEvent())
            else -> {}
        }
    }

    /**
     * Device info is fetched first, session info is read once it arrives, and then the request is
     * sent.
     */
    private fun notifyImpression(transaction: DisplayAdTransaction) {
        val disposable = deviceInfoService
            .get()
            .flatMapCompletable { deviceInfo ->
                val sessionInfo = sessionService.get()
                // The custom user id falls back to the first install id when it is null.
                exchangeService.notifyImpression(
                    NotificationRequest(
                        transaction.auctionId,
                        adsConfig.publisherId,
                        adsConfig.applicationId,
                        adsConfig.sdkProvider,
                        deviceInfo.sdkVersion,
                        Platform.Android,
                        transaction.providerId,
                        transaction.adType,
                        transaction.opportunityId,
                        transaction.clientTimestamp,
                        sessionInfo.firstInstallId,
                        sessionInfo.sessionId,
                        sessionInfo.userType,
                        regulationConsentService.getCurrentGDPRConsentStatus(),
                        sessionInfo.customUserId ?: sessionInfo.firstInstallId
                    )
                )
            }
            .subscribeBy(
                onError = {
                    logger.error(
                        "Notify impression to exchange failed",
                        mapOf("type" to LogType.EXCHANGE_ERROR), it
                    )
                },
                onComplete = {
                    logger.debug(
                        "Notify impression was sent to exchange",
                        mapOf("type" to LogType.EXCHANGE)
                    )
                }
            )

        // The subscription is kept in RxUtils, not returned; a failure is only logged and never
        // reaches the display stream.
        RxUtils.addToSubscriptions(disposable)
    }
}
