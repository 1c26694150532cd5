/*
 * Adapts the Unity Ads SDK to the app's waterfall (`ProviderService`) and real-time bidding
 * (`RealTimeBiddingProviderService`) interfaces, turning SDK listener callbacks into RxJava
 * emissions. `initWithProviderConfig` must run first: it stores the context, resolves the app id
 * and test mode, collects rewarded placements, registers this instance as SDK listener and starts
 * initialization. Waterfall caching parks a `SingleEmitter` in `currentAds` under the resolved
 * placement id until `onUnityAdsReady` or a failing placement state settles it. Each show or
 * `showBid` subscription replaces `showEmitter`, which the click, start, finish and error
 * callbacks feed. The bidding path loads with the bid payload and a fresh object id, records it
 * per ad type in `currentRTBAds`, and `showBid` replays that object id before dropping the entry.
 */
package com.brirarix.libs.ads.adnets.unityads

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.BidRequestProviderData
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.auctions.UnityAdsProviderData
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsProviderTestMode
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.videoNotRewarded
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.videoRewarded
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.viewClicked
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.viewClosed
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.viewError
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.viewStarted
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.LogType.AD_NET
import com.brirarix.libs.ads.core.infrastructure.log.LogType.SETUP
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.ads.UnityAdsShowOptions
import com.unity3d.ads.mediation.IUnityAdsExtendedListener
import com.unity3d.ads.metadata.MetaData

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter

import java.util.EnumMap
import java.util.UUID

@Keep
class UnityAdsProvider :
    ProviderService,
    RealTimeBiddingProviderService,
    IUnityAdsListener,
    IUnityAdsExtendedListener,
    IUnityAdsInitializationListener {

    /**
     * Matches waterfall entries to this provider, checks whether RTB is enabled, and tags bid
     * provider data.
     */
    private val providerId = "unityads"
    override fun getProviderId() = providerId
    private val log = Logger(this, LoggingPackage.AD_NET)

    /**
     * Set in `initWithProviderConfig`; consent setters, show and `showBid` read it, and reading it
     * before then throws `UninitializedPropertyAccessException`.
     */
    private lateinit var context: Context
    /**
     * Overwritten by every show or `showBid` subscription, so SDK callbacks always emit to the
     * most recent one.
     */
    private lateinit var showEmitter: ObservableEmitter<AdShowEvent>
    private lateinit var regulationConsentReader: RegulationConsentReader

    private var appId = ""
    /**
     * `INVALID` means test mode is off; `isTestModeEnabled` treats any other value as on.
     */
    private var testMode = AdsProviderTestMode.INVALID
    /**
     * Pending waterfall cache requests, keyed by the resolved placement id; a second cache on the
     * same id replaces the earlier emitter.
     */
    private val currentAds = mutableMapOf<String, Pair<SingleEmitter<AdCacheResult>, AdType>>()
    /**
     * At most one bid load per ad type; a new `cacheBid` for the same type overwrites the previous
     * emitter and placement.
     */
    private val currentRTBAds = EnumMap<AdType, Pair<SingleEmitter<AdCacheResult>, UnityRTBPlacement>>(AdType::class.java)

    /**
     * Used as a set: only keys are ever checked, and every value written is true.
     */
    private val videoPlacements = mutableMapOf<String, Boolean>()

    override fun initWithProviderConfig(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ) {
        log.debug("initWithProviderConfig", mapOf(
            "type" to SETUP,
            "config" to adsConfig.providersConfiguration.unityAds
        ))

        this.context = context
        initVars(adsConfig, regulationConsentReader)

        // Collects this provider's rewarded-video placement ids so `onUnityAdsFinish` can tell
        // rewarded placements from others; `map` is used only for its side effect.
        adsConfig
            .waterfallsConfiguration
            .rewardedVideoWaterfallConfig
            .entries
            .filter { it.providerId == providerId && !it.placementId.isNullOrEmpty() }
            .map {
                videoPlacements[it.placementId!!] = true
            }

        // Header bidding metadata is committed before `initialize` runs, and only when RTB is
        // enabled for this provider.
        if (adsConfig.isRtbEnabled(providerId)) {
            setHeaderBiddingMeta()
        }

        // Registration comes before `initialize`, so placement and show callbacks reach this
        // instance; initialization results arrive in `onInitializationComplete` or
        // `onInitializationFailed`.
        UnityAds.addListener(this)
        UnityAds.initialize(context, appId, isTestModeEnabled(), this)
    }

    /**
     * Resolves the SDK app id. With test mode on, a fixed test id replaces the configured
     * `gameId`. An empty result throws. Example: no `unityAds` config leaves `testMode` at
     * `INVALID` and the id empty, so init fails with the exception.
     */
    private fun initVars(adsConfig: AdsConfig, regulationConsentReader: RegulationConsentReader) {
        val providerConfig = adsConfig.providersConfiguration.unityAds
        val appId = if (providerConfig != null) {
            testMode = providerConfig.testMode
            providerConfig.gameId
        } else {
            ""
        }

        // Must come after `testMode` is assigned above, otherwise the config's test mode would be
        // ignored.
        val isTestModeEnabled = isTestModeEnabled()
        val id = if (isTestModeEnabled) "3144836" else appId

        if (id.isEmpty()) {
            throw Exception("UnityAds AppId cannot be null")
        } else {
            this.appId = id
            this.regulationConsentReader = regulationConsentReader
        }
    }

    /**
     * Writes both consent keys in a single metadata commit.
     */
    override fun setHasGDPRConsent(status: Boolean) {
        val meta = createMetaData(context)
        meta["privacy.consent"] = status
        meta["gdpr.consent"] = status
        meta.commit()
    }

    /**
     * Only `true` acts, recording consent as false; `false` leaves any earlier consent value
     * untouched.
     */
    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        if (status) {
            setHasGDPRConsent(false)
        }
    }

    /**
     * Passes the child-directed flag through unchanged under the `useroveragelimit` key.
     */
    override fun setIsApplicationChildDirected(childDirectedTreatment: Boolean) {
        val meta = createMetaData(context)
        meta["privacy.useroveragelimit"] = childDirectedTreatment
        meta.commit()
    }

    /**
     * Nothing runs until subscription. In test mode the placement resolves to a test placement
     * instead of the given one.
     */
    override fun show(adType: AdType, placementId: String, location: String):
            Observable<AdShowEvent> {
        return Observable.create { emitter ->
            log.debug(
                "show", mapOf(
                    "type" to AD_NET,
                    "adType" to adType,
                    "placementId" to placementId
                )
            )
            val pId = getActualPlacementId(placementId, adType)
            showEmitter = emitter

            // A placement that is not ready, or any banner request, yields a single `viewError`;
            // further events come only from SDK callbacks.
            if (UnityAds.isReady(pId)) {
                when (adType) {
                    AdType.REWARDED_VIDEO, AdType.INTERSTITIAL -> {
                        // Requires the context given at init to be an `Activity`; any other
                        // `Context` throws `ClassCastException` here.
                        UnityAds.show(context as Activity, pId)
                    }
                    AdType.BANNER -> {
                        emitter.onNext(viewError())
                    }
                }
            } else {
                // at this point, ad should be ready, following is failsafe, shouldn't happen
                emitter.onNext(viewError())
            }
        }
    }

    /**
     * Emits exactly one `viewError`, then completes.
     */
    override fun showBanner(placementId: String, location: String, container: BannerContainer):
            Observable<AdShowEvent> {
        return Observable.fromCallable {
            log.warning("banners not implemented", mapOf("type" to AD_NET))
            return@fromCallable viewError()
        }
    }

    /**
     * A ready placement succeeds at once. Otherwise the emitter waits in `currentAds` under the
     * resolved id, so the SDK callbacks must use that same id.
     */
    override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> {
        return Single.create { em ->
            log.debug(
                "cache", mapOf(
                    "type" to AD_NET,
                    "adType" to adType,
                    "placementId" to placementId
                )
            )
            val pId = getActualPlacementId(placementId, adType)

            when (adType) {
                AdType.REWARDED_VIDEO, AdType.INTERSTITIAL -> {
                    if (UnityAds.isReady(pId)) {
                        em.onSuccess(AdCacheResultSuccess())
                    } else {
                        // Settled later by `onUnityAdsReady` (success) or
                        // `onUnityAdsPlacementStateChanged` (fail).
                        currentAds[pId] = Pair(em, adType)
                    }
                }
                AdType.BANNER -> {
                    em.onSuccess(AdCacheResultProviderFail("cache should not be called for Banner type"))
                }
            }
        }
    }

    /**
     * Checks readiness of the resolved placement, so in test mode the given id is ignored.
     */
    override fun hasCache(adType: AdType, placementId: String): Boolean {
        log.debug("hasCache", mapOf(
            "type" to AD_NET, "adType" to adType, "placementId" to placementId
        ))
        return UnityAds.isReady(getActualPlacementId(placementId, adType))
    }

    /**
     * Only `NO_FILL`, `NOT_AVAILABLE` and `DISABLED` fail a pending cache, with the state name as
     * the reason. Example: a pending placement moving to `NO_FILL` completes with
     * `AdCacheResultProviderFail("NO_FILL")`. Other states are ignored here.
     */
    override fun onUnityAdsPlacementStateChanged(
        placementId: String,
        oldState: UnityAds.PlacementState,
        newState: UnityAds.PlacementState
    ) {
        if ((newState == UnityAds.PlacementState.NO_FILL ||
                    newState == UnityAds.PlacementState.NOT_AVAILABLE ||
                    newState == UnityAds.PlacementState.DISABLED) &&
            currentAds.containsKey(placementId)
        ) {
            // Called when a placement has changed state to a state different than READY or WAITING.
            // Or when a placement is not ready
            currentAds[placementId]?.first?.onSuccess(AdCacheResultProviderFail(newState.toString()))
        }
    }

    override fun onUnityAdsClick(placementId: String) {
        log.debug("onUnityAdsClick", mapOf(
            "type" to AD_NET, "placementId" to placementId
        ))
        showEmitter.onNext(viewClicked())
    }

    override fun onUnityAdsStart(placementId: String) {
        log.debug("onUnityAdsStart", mapOf(
            "type" to AD_NET, "placementId" to placementId
        ))
        showEmitter.onNext(viewStarted())
    }

    /**
     * Reward events are emitted only for video placements, and always before `viewClosed`.
     * Example: `COMPLETED` on a rewarded placement emits `videoRewarded` then `viewClosed`; on an
     * interstitial it emits only `viewClosed`. `ERROR` emits `viewError` with no close.
     */
    override fun onUnityAdsFinish(placementId: String, result: UnityAds.FinishState) {
        log.debug("onUnityAdsFinish", mapOf(
            "type" to AD_NET, "placementId" to placementId, "result" to result
        ))

        val isVideo = isVideo(placementId)

        when (result) {
            // Implement conditional logic for each ad completion status:
            UnityAds.FinishState.COMPLETED -> {
                if (isVideo) {
                    showEmitter.onNext(videoRewarded())
                }
                showEmitter.onNext(viewClosed())
            }
            UnityAds.FinishState.SKIPPED -> {
                if (isVideo) {
                    showEmitter.onNext(videoNotRewarded())
                }
                showEmitter.onNext(viewClosed())
            }
            UnityAds.FinishState.ERROR -> {
                showEmitter.onNext(viewError())
            }
        }
    }

    /**
     * Only show and video-player errors reach the show stream; every other error type is just
     * logged.
     */
    override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
        log.debug("onUnityAdsError", mapOf(
            "type" to AD_NET, "error" to error?.toString(), "message" to message
        ))
        // Implement conditional logic for each error type:
        when (error) {
            UnityAds.UnityAdsError.SHOW_ERROR -> {
                showEmitter.onNext(viewError())
            }
            UnityAds.UnityAdsError.VIDEO_PLAYER_ERROR -> {
                showEmitter.onNext(viewError())
            }
            else -> {
                // nth
            }
        }
    }

    /**
     * The id may be null; `containsKey(null)` is false for this map, so a null id does nothing.
     */
    override fun onUnityAdsReady(placementId: String?) {
        log.debug(
            "onUnityAdsReady", mapOf(
                "type" to AD_NET,
                "placementId" to placementId
            )
        )
        if (currentAds.containsKey(placementId)) {
            currentAds[placementId]?.first?.onSuccess(AdCacheResultSuccess())
        }
    }

    /**
     * `"rewarded01"` is the rewarded test placement from `getTestPlacementFor`, so test rewarded
     * ads count as video even though they never appear in `videoPlacements`.
     */
    private fun isVideo(placementId: String) =
        "rewarded01" == placementId || videoPlacements.containsKey(placementId)

    private fun isTestModeEnabled() = testMode != AdsProviderTestMode.INVALID

    /**
     * `INVALID`, `NO_FILL` and `TIMEOUT` all map to the same placement regardless of ad type. Any
     * other mode picks a per-type test placement. Example: `NO_FILL` with `REWARDED_VIDEO` gives
     * `"X"`, so `isVideo` is false for it.
     */
    private fun getTestPlacementFor(adType: AdType): String {
        if (testMode == AdsProviderTestMode.INVALID) {
            return "X"
        }

        if (testMode == AdsProviderTestMode.NO_FILL) {
            return "X"
        }

        if (testMode == AdsProviderTestMode.TIMEOUT) {
            return "X"
        }

        return when (adType) {
            AdType.REWARDED_VIDEO -> "rewarded01"
            AdType.INTERSTITIAL -> "interstitial01"
            AdType.BANNER -> "banner01"
        }
    }

    /**
     * Returns a token only once the SDK reports it is initialized; otherwise, or when the SDK has
     * no token, returns null.
     */
    override fun getProviderData(adType: AdType): BidRequestProviderData? {
        if (UnityAds.isInitialized()) {
            UnityAds.getToken()?.let {
                return UnityAdsProviderData(providerId, it)
            }
        }

        return null
    }

    /**
     * Checks readiness of the placement that `cacheBid` recorded for this type. With no entry, and
     * for banners, it returns false.
     */
    override fun hasBidCache(adType: AdType): Boolean {
        log.debug(
            "hasBidCache", mapOf(
                "type" to AD_NET,
                "adType" to adType
            )
        )
        return when (adType) {
            AdType.REWARDED_VIDEO, AdType.INTERSTITIAL -> {
                currentRTBAds[adType]?.second?.let {
                    UnityAds.isReady(it.placementId)
                } ?: false
            }
            AdType.BANNER -> false
        }
    }

    /**
     * Each load gets a fresh UUID object id. It is sent with the bid payload as ad markup and must
     * later be sent again to show the same ad. The entry is stored right after `load` is called,
     * and the emitter is also handed to `UnityAdsLoadListener`.
     */
    override fun cacheBid(cacheBidParams: CacheBidParams): Single<AdCacheResult> {
        return Single.create { em ->
            log.debug(
                "cacheBid", mapOf(
                    "type" to AD_NET,
                    "cacheBidParams" to cacheBidParams
                )
            )
            when (val adType = cacheBidParams.adType) {
                AdType.REWARDED_VIDEO, AdType.INTERSTITIAL -> {
                    val pId = cacheBidParams.placementId
                    val objectId = UUID.randomUUID().toString()
                    val loadOptions = createUnityAdsLoadOptions(cacheBidParams, objectId)

                    UnityAds.load(pId, loadOptions, UnityAdsLoadListener(
                        log, adType, em
                    ))
                    currentRTBAds[adType] = Pair(em, UnityRTBPlacement(cacheBidParams.placementId, objectId))
                }
                AdType.BANNER -> {
                    em.onSuccess(AdCacheResultProviderFail("banners not implemented"))
                }
            }
        }
    }

    /**
     * Uses the placement and object id saved by `cacheBid`. The entry is removed once the show
     * starts, so a second `showBid` for that type finds a null `pId` and emits `viewError` until a
     * new `cacheBid` runs.
     */
    override fun showBid(adType: AdType, location: String): Observable<AdShowEvent> {
        return Observable.create { emitter ->
            showEmitter = emitter
            val pId = currentRTBAds[adType]?.second?.placementId
            val objectId = currentRTBAds[adType]?.second?.objectId
            log.debug(
                "showBid", mapOf(
                    "type" to AD_NET,
                    "adType" to adType,
                    "placementId" to pId
                )
            )
            if (pId != null && UnityAds.isReady(pId) && !objectId.isNullOrEmpty()) {
                when (adType) {
                    AdType.REWARDED_VIDEO, AdType.INTERSTITIAL -> {
                        val showOptions = createUnityAdsShowOptions(objectId)
                        UnityAds.show(context as Activity, pId, showOptions)
                        currentRTBAds.remove(adType)
                    }
                    AdType.BANNER -> {
                        showEmitter.onNext(viewError())
                    }
                }
            } else {
                // at this point, ad should be ready, following is failsafe, shouldn't happen
                showEmitter.onNext(viewError())
            }
        }
    }

    override fun showBannerBid(location: String, bannerContainer: BannerContainer):
            Observable<AdShowEvent> {
        return Observable.fromCallable {
            log.warning("rtb banners not implemented", mapOf("type" to AD_NET))
            return@fromCallable viewError()
        }
    }

    /**
     * In test mode the caller's placement id is discarded in favour of the test placement for the
     * ad type.
     */
    private fun getActualPlacementId(placementId: String, adType: AdType) =
        if (isTestModeEnabled()) getTestPlacementFor(adType)
        else placementId

    private fun createMetaData(context: Context) = MetaData(context)

    /**
     * Marks the SDK session for header bidding through the `headerbidding` metadata category.
     */
    private fun setHeaderBiddingMeta() {
        val meta = createMetaData(context)
        meta.category = "headerbidding"
        meta["mode"] = "enabled"
        meta.commit()
    }

    /**
     * Carries the object id from `cacheBid` so the show targets the ad that was loaded.
     */
    private fun createUnityAdsShowOptions(objectId: String): UnityAdsShowOptions {
        val adsShowOptions = UnityAdsShowOptions()
        adsShowOptions.objectId = objectId
        return adsShowOptions
    }
    
    /**
     * The bid payload becomes the ad markup, paired with the same object id later used in
     * `createUnityAdsShowOptions`.
     */
    private fun createUnityAdsLoadOptions(cacheBidParams: CacheBidParams, objectId: String): UnityAdsLoadOptions {
        val unityAdsLoadOptions = UnityAdsLoadOptions()
        unityAdsLoadOptions.adMarkup = cacheBidParams.payload
        unityAdsLoadOptions.objectId = objectId

        return unityAdsLoadOptions
    }

    /**
     * Only logs; no caller is notified of completion.
     */
    override fun onInitializationComplete() {
        log.debug("UnityAds successful initialized", mapOf("type" to AD_NET))
    }

    /**
     * A failure is only logged as a warning. Later `cache` calls simply wait for readiness, and
     * `getProviderData` returns null while `isInitialized` is false.
     */
    override fun onInitializationFailed(
        error: UnityAds.UnityAdsInitializationError?,
        message: String?
    ) {
        log.warning(
            "UnityAds initialization Failed",
            mapOf(
                "type" to AD_NET,
                "error" to error?.toString(),
                "message" to message
            )
        )
    }
}
