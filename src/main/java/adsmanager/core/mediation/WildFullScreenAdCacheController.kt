package adsmanager.core.mediation

import adsmanager.core.analytics.AnalyticsSummedAd
import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.CacheResult
import adsmanager.core.internal.Clock
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock
import adsmanager.core.utils.AdResult
import adsmanager.core.utils.WildLogger

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages caching of multiple full-screen ad instances.
 * Drives all caching logic via the internal [CacheCoordinator]:
 *   - SERIAL / PARALLEL → [WildFullScreenAdCacheController.LegacyCacheCoordinator]: single-flight
 *                         cache passes with a global exponential backoff.
 *   - HYBRID            → [HybridLoadCoordinator].
 */
class WildFullScreenAdCacheController(
    ads: List<IWildFullScreenAd>,
    private val bidFloorCalculator: IBidFloorCalculator,
    private val adType: AdType,
    @Volatile private var adsConfig: WildAdsConfig,
    private val mediationId: MediationId,
    private val analytics: IAnalyticsReporter,
    private val memoryMonitor: IMemoryMonitor,
    private val adsDelegate: IAdsDelegate?,
    private val lifecycleOwner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val clock: Clock = SystemClock,
    internal val cacheConfig: CacheConfig = adsConfig.effectiveCacheConfig(),
    loadCapabilities: MediationLoadCapabilities = MediationLoadCapabilities(),
    private val loadEventListener: LoadEventListener = LoadEventListener.NONE,
    private val ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
) : IWildFullScreenAdListener, DefaultLifecycleObserver {

    // region Fields

    /** LEGACY backoff parameters, taken from [cacheConfig]. */
    private val baseDelayMs: Long = cacheConfig.retryBaseDelayMs
    private val maxDelayMs: Long = cacheConfig.retryMaxDelayMs
    private val shortDelayMs: Long = cacheConfig.retryShortDelayMs

    /**
     * Copy-on-write: ad units can be added at runtime via [addToAdsList] while other
     * threads iterate the list.
     */
    internal val ads: MutableList<IWildFullScreenAd> = CopyOnWriteArrayList(ads)

    /**
     * [LifecycleOwner] is bound to the main thread, so the lifecycle observer is registered
     * from this Main scope in `init`.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** LEGACY single-flight flag: true while a cache pass is running. */
    internal val isCaching = AtomicBoolean(false)
    private var cacheJob: Job? = null
    private var backoffJob: Job? = null

    /**
     * Written by the backoff job of [startCacheWithBackoff]; read without a lock by
     * [LegacyCacheCoordinator.snapshots], hence `@Volatile`.
     */
    @Volatile
    private var lastRetryDelayMs: Long = 0

    /** Set while the app is in background (see [onStop] / [onStart]). */
    internal val isStopped = AtomicBoolean(false)
    /**
     * Null means no background time has been recorded since the last onStart.
     */
    private var backgroundedAtMs: Long? = null

    /**
     * Set once caching has been requested (init auto-cache, [startCache] or a config enable);
     * until then [onStart] does not trigger loads. Never reset.
     */
    private val cachingOpened = AtomicBoolean(false)
    /**
     * Shared by all units in LEGACY. It is the default attempt and bid floor retry index for each
     * request.
     */
    internal var retryCount = 0

    /**
     * LEGACY: start time of the current load chain, reported on each [CacheRequest]. Reset
     * after a pass without failures or after a long background pause.
     */
    private val chainStartedAtMs = AtomicReference<Long?>(null)

    /**
     * Guards backoffJob in startCacheWithBackoff and isRetryPending.
     */
    private val backoffLock = Any()

    /** [HybridLoadCoordinator] for HYBRID, [LegacyCacheCoordinator] otherwise. */
    private val coordinator: CacheCoordinator = if (cacheConfig.strategy == CacheStrategy.HYBRID) {
        // ads must be declared above this property, because the coordinator is built during
        // construction and receives the list and callbacks from this half-built instance.
        HybridLoadCoordinator(
            ads = this.ads,
            cacheConfig = cacheConfig,
            capabilities = loadCapabilities,
            scope = scope,
            callbacks = hybridCallbacks(),
            loadEventListener = loadEventListener,
            clock = clock,
        )
    } else {
        LegacyCacheCoordinator()
    }

    // endregion

    init {
        // addObserver must run on the main thread, so it is posted rather than called from the
        // constructor thread.
        uiScope.launch {
            lifecycleOwner.lifecycle.addObserver(this@WildFullScreenAdCacheController)
        }

        // Listeners are wired before the first trigger, so callbacks from the initial loads reach
        // this controller.
        ads.forEach { ad ->
            ad.setListener(this)
        }
        // Start caching right away when auto-caching is enabled.
        if (adsConfig.effectiveCacheConfig().autoCacheVideoAds) {
            cachingOpened.set(true)
            coordinator.onTrigger(LoadTrigger.INITIALIZATION)
        }
    }

    // region Private

    /**
     * Loads one ad with the full analytics chain (start → APS outcome → success/fail) and
     * returns the aggregated [LoadOutcome].
     */
    private suspend fun loadAdWithAnalytics(
        ad: IWildFullScreenAd,
        strategy: CacheStrategy,
        trigger: LoadTrigger? = null,
        attempt: Int? = null,
        bidFloorRetry: Int? = null,
        attemptSeq: Int? = null,
        backoffDelayMs: Long? = null,
        phasedMode: Boolean? = null,
        chainStartMs: Long? = null,
    ): LoadOutcome {
        // The bid floor must be calculated BEFORE cacheStart so that the CacheRequest
        // carries it. Without an explicit bidFloorRetry the global retry count is used.
        val (bidFloor, bidFloorParams, ecpmBase) =
            calculateAndSetBidFloor(ad, bidFloorRetry ?: retryCount)

        // A null floor counts as having no bid floor.
        val hasBidFloor = (bidFloor ?: 0.0) > 0.0

        // Chain start: HYBRID passes its own; otherwise the first LEGACY request opens the chain.
        val requestTimeMs = clock.nowMs()
        val chainStartedMs = chainStartMs ?: run {
            // The compare-and-set keeps the earliest start if two requests race.
            chainStartedAtMs.compareAndSet(null, requestTimeMs)
            // After the compare-and-set this reads whichever start won the race. The fallback
            // covers a reset to null between the two calls.
            chainStartedAtMs.get() ?: requestTimeMs
        }

        val request = CacheRequest(
            adUnitId = ad.adUnitConfig.adUnitId,
            adType = adType,
            attemptId = UUID.randomUUID(),
            startTimestamp = chainStartedMs,
            mediation = mediationId.toString(),
            strategy = strategy,
            bidFloor = bidFloor,
            bidFloorParams = bidFloorParams,
            lastStartTimestamp = requestTimeMs,
            retryCount = attempt ?: retryCount,
            loadTrigger = trigger,
            unitAttemptSeq = attemptSeq,
            backoffDelayMs = backoffDelayMs,
            phasedMode = phasedMode,
            floorRetryCount = bidFloorRetry,
        )

        analytics.cacheStart(request)
        var hasFailure = false
        var isConnectionError = false
        var failureErrorCode: String? = null

        val result = ad.load()
        // APS outcome of this attempt is attached for both success and failure.
        request.apsBid = ad.lastApsBidOutcome
        when (result) {
            is AdResult.Success -> {
                val adInfo = result.value
                request.adInfo = adInfo
                stampMultipliers(request, adInfo)
                request.revenue = adInfo.revenue
                request.provider = adInfo.adNetworkName
                request.result = CacheResult.SUCCESS
                request.finishTimestamp = System.currentTimeMillis()
                // The cached eCPM feeds later bid floor calculations for this ad type.
                bidFloorCalculator.recordLatestECPMCached(adType, adInfo.ecpm)
                analytics.cacheSuccess(request, adInfo)
            }

            is AdResult.Failure -> {
                val loadError = result.error
                // The fail event also carries multipliers, computed without an adInfo.
                stampMultipliers(request, null)
                request.result = CacheResult.FAIL
                request.error = loadError
                analytics.cacheFail(request, loadError)
                hasFailure = true
                failureErrorCode = loadError.errorCode()
                if (loadError.isConnectionError()) {
                    isConnectionError = true
                }
            }
        }

        // Connection failures may keep the bid floor when the config allows it.
        val preservedOnConnection = isConnectionError &&
            adsConfig.bidFloorConfigFor(adType).preserveBidFloorOnConnectionError
        // The trailing arguments are positional, so their order must match the LoadOutcome
        // constructor.
        return LoadOutcome(
            hasFailure = hasFailure,
            isConnectionError = isConnectionError,
            hasBidFloor = hasBidFloor,
            bidFloor,
            ecpmBase,
            failureErrorCode,
            preservedOnConnection,
        )
    }

    /**
     * Applies a new config and, when auto-caching is enabled and the app is in foreground,
     * triggers the coordinator. The load strategy itself is fixed at init.
     */
    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        val newStrategy = newConfig.effectiveCacheConfig().strategy
        // A strategy change is only logged. The coordinator and cacheConfig keep their init
        // values, including the backoff delays.
        if (newStrategy != cacheConfig.strategy) {
            // The coordinator is built from cacheConfig.strategy in init and never swapped.
            if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                WildLogger.log(
                    "[Cache] cacheConfig.strategy changed mid-session; the load strategy is " +
                        "fixed at init, so the new value applies from the next launch",
                    LogLevel.DEBUG,
                )
            }
        }
        // Written before triggering, so the loads started below read the new config.
        adsConfig = newConfig
        // While in background the trigger is skipped. onStart will load once caching is opened.
        if (newConfig.effectiveCacheConfig().autoCacheVideoAds) {
            cachingOpened.set(true)
            if (!isStopped.get()) coordinator.onTrigger(LoadTrigger.CONFIG_CHANGE)
        }
    }

    /**
     * Stamps the multipliers from [IEcpmMultiplierCalculator] on the terminal cache event;
     * `adInfo` is null on cache failure.
     */
    private fun stampMultipliers(request: CacheRequest, adInfo: WildAdInfo?) {
        val m = ecpmMultiplierCalculator.multipliersFor(adInfo)
        request.creativeMultiplier = m.creative
        request.adNetMultiplier = m.adNet
        request.ecpmMultiplier = m.ecpm
    }

    /** Snapshot of all units with their eCPM multiplier — see [IEcpmMultiplierCalculator.ecpmMultiplier]. */
    internal fun summedAds(): List<AnalyticsSummedAd> = ads.map {
        AnalyticsSummedAd(ad = it, ecpmMultiplier = ecpmMultiplierCalculator.ecpmMultiplier(it.adInfo))
    }

    /** Per-unit load state snapshot, provided by the coordinator. */
    fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> = coordinator.snapshots()

    /** Label of the configured load strategy, e.g. `HYBRID M1/N5`. */
    fun loadBehaviorLabel(): String = when (cacheConfig.strategy) {
        CacheStrategy.HYBRID -> "HYBRID M${cacheConfig.serialInitialLoadCount}/N${cacheConfig.maxParallelLoads}"
        CacheStrategy.SERIAL -> "SERIAL"
        CacheStrategy.PARALLEL -> "PARALLEL"
    }

    /**
     * Reports a `cache_miss` analytics event and, unless a backoff retry is already pending,
     * triggers a reload.
     */
    private fun cacheMiss() {
        analytics.cacheMiss(mediationId, adType)
        // A pending backoff retry owns the next load attempt.
        if (isRetryPending()) return
        coordinator.onTrigger(LoadTrigger.CACHE_MISS)
    }

    fun isAnyAdBeingShown(): Boolean { return ads.any { it.isBeingShown } }

    fun isAdReady(): Boolean { return ads.any { it.isReady() } }

    @Suppress("unused")
    internal fun areAllAdsReady(): Boolean { return ads.all { it.isReady() } }

    /** Returns the ready ad with the highest effective score, or null if none is ready. */
    internal fun getCandidateAd(): IWildFullScreenAd? {
        // Ties keep the first ad in list order, and the result is null when nothing is ready.
        return ads
            .filter { it.isReady() }
            .maxByOrNull { ecpmMultiplierCalculator.getEffectiveScore(it.adInfo) }
    }

    /**
     * Returns all ready ads ordered by effective score (descending). An empty result is
     * reported as a cache miss (see [cacheMiss]).
     */
    fun getOrderedCandidatesAds(): List<IWildFullScreenAd> {
        // The sort is stable, so ads with equal scores keep their registration order.
        val ordered = ads
            .filter { it.isReady() }
            .sortedByDescending { ecpmMultiplierCalculator.getEffectiveScore(it.adInfo) }
        if (ordered.isEmpty()) {
            // Every read that finds nothing ready counts as a miss and may start a load.
            cacheMiss()
        }
        return ordered
    }

    /** Requests a load of a single ad unit through the coordinator. */
    suspend fun loadSpecificAdUnit(adUnitId: String) {
        coordinator.requestUnit(adUnitId, LoadTrigger.EXPLICIT)
    }

    /** LEGACY body of [loadSpecificAdUnit]. */
    private suspend fun legacyLoadSpecificAdUnit(adUnitId: String) {
        val ad = ads.find { it.adUnitConfig.adUnitId == adUnitId } ?: return
        // Only idle units are loaded.
        if (!ad.isLoading && !ad.isReady() && !ad.isBeingShown) {
            loadAdWithAnalytics(ad, cacheConfig.strategy)
        }
    }

    /** Opens caching and triggers the coordinator, unless the app is in background. */
    fun startCache(trigger: LoadTrigger = LoadTrigger.EXPLICIT) {
        // A request made while stopped also leaves caching closed, so the next onStart will not
        // load for it.
        if (isStopped.get()) return
        // Refills allowed from here on.
        cachingOpened.set(true)
        coordinator.onTrigger(trigger)
    }

    /**
     * LEGACY entry: skips while stopped or showing, backs off on memory limit, then dispatches
     * a single-flight [cacheSequentially] / [cacheParallel] pass.
     */
    private fun startLegacyCache() {
        if (isStopped.get()) return
        // No pass starts while any ad is on screen. The show-finished callbacks trigger the next
        // one.
        if (isAnyAdBeingShown()) return
        // A memory skip is reported with the current retryCount and raises it through the backoff,
        // like a failed pass.
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
            analytics.cacheSkip(mediationId, adType, AdError.MemoryLimitReached(), retryCount)
            // A memory skip backs off like a failure.
            startCacheWithBackoff()
            return
        }
        // CAS: only the caller that flips false→true may dispatch.
        if (!isCaching.compareAndSet(false, true)) return

        if (cacheConfig.strategy == CacheStrategy.PARALLEL) {
            cacheParallel()
        } else {
            cacheSequentially()
        }
    }

    /**
     * LEGACY failure backoff: replaces any pending retry with one that waits an exponential
     * (or the short) delay, increments the retry count and re-enters [startLegacyCache].
     */
    private fun startCacheWithBackoff(isShortDelay: Boolean = false) {
        synchronized(backoffLock) {
            // Only one retry is ever pending: each new failure replaces the waiting job, so its
            // delay starts again from the current retryCount.
            backoffJob?.cancel()

            backoffJob = scope.launch {
                // A retry requested while stopped is dropped without waiting.
                if (isStopped.get()) return@launch

                val delayMs = if (isShortDelay) {
                    shortDelayMs
                } else {
                    // The exponent is capped at 30 so the shift stays well inside the Long range
                    // however many retries pile up. For example, with baseDelayMs 1000 and
                    // retryCount 3 the delay is 1000 * 8 = 8000 ms; with retryCount 10 it would be
                    // 1024000 ms, so a maxDelayMs of 60000 wins.
                    val exp = minOf(retryCount, 30)
                    minOf(baseDelayMs * (1L shl exp), maxDelayMs)
                }
                lastRetryDelayMs = delayMs
                delay(delayMs)
                // The app may have gone to background during the wait. In that case the retry is
                // dropped, and onStart decides what loads next.
                if (isStopped.get() || !isActive) return@launch
                // The count is raised only after the full delay, so a retry that is cancelled or
                // replaced never bumps it. The next pass therefore computes its bid floor and
                // attempt with the higher count.
                retryCount++
                startLegacyCache()
            }
        }
    }

    /** True while a backoff retry is scheduled and not yet finished. */
    private fun isRetryPending(): Boolean {
        // The lock makes this see the job most recently stored by startCacheWithBackoff.
        synchronized(backoffLock) {
            return backoffJob?.isActive == true
        }
    }

    /** LEGACY SERIAL cache pass. */
    private fun cacheSequentially() {
        cacheJob = scope.launch {
            var hasFailure = false
            // Failures without a connection error but with a bid floor retry after the short delay.
            var isConnectionError = false
            var hasBidFloor = false
            for (ad in ads) {
                if (ad.isReady() || ad.isBeingShown || ad.isLoading) continue
                val outcome = loadAdWithAnalytics(ad, CacheStrategy.SERIAL)
                if (outcome.hasFailure) hasFailure = true
                if (outcome.isConnectionError) isConnectionError = true
                if (outcome.hasBidFloor) hasBidFloor = true
            }
            // The flag is cleared before any retry is scheduled, so the retry's startLegacyCache
            // can win the compare-and-set.
            isCaching.set(false)
            if (!isActive) return@launch
            if (hasFailure) {
                // A short delay is used only when no failure was a connection error and at least
                // one load carried a bid floor.
                startCacheWithBackoff(isShortDelay = !isConnectionError && hasBidFloor)
            } else {
                // A pass without failures ends the chain: the backoff starts over and the next
                // request opens a new chain start.
                retryCount = 0
                chainStartedAtMs.set(null)
            }
        }
    }

    /** LEGACY PARALLEL cache pass. */
    private fun cacheParallel() {
        cacheJob = scope.launch {
            val outcomes = ads.map { ad ->
                async {
                    if (ad.isReady() || ad.isBeingShown || ad.isLoading) {
                        null
                    } else {
                        loadAdWithAnalytics(ad, CacheStrategy.PARALLEL)
                    }
                }
            }.awaitAll()
            // Skipped units yield null, so they count as neither a failure nor a bid floor.
            val hasFailure = outcomes.any { it?.hasFailure == true }
            // Same short-delay classification as cacheSequentially.
            val isConnectionError = outcomes.any { it?.isConnectionError == true }
            val hasBidFloor = outcomes.any { it?.hasBidFloor == true }
            isCaching.set(false)
            if (!isActive) return@launch
            if (hasFailure) {
                startCacheWithBackoff(isShortDelay = !isConnectionError && hasBidFloor)
            } else {
                retryCount = 0
                chainStartedAtMs.set(null)
            }
        }
    }
    /**
     * Returns `Triple(appliedFloor, bidFloorParams, ecpmBase)`:
     * - all null for a unit without bid floor;
     * - `appliedFloor` null when no floor was calculated, or it is not positive and zero
     *   floors are not allowed; otherwise the floor is set on the ad.
     */
    private fun calculateAndSetBidFloor(
        ad: IWildFullScreenAd,
        attempt: Int,
    ): Triple<Double?, BidFloorParams?, Double?> {
        // A unit without bid floor support reports no params at all.
        return if (!ad.adUnitConfig.isEnabledWithBidFloor) {
            Triple(null, null, null)
        } else {
            val bidFloorParams = bidFloorCalculator.getParams(adType)
            val (ecpmBase, bidFloor) = bidFloorCalculator.calculateBidFloor(adType, attempt)
                ?: (null to null)
            if (ecpmBase != null && bidFloor != null) {
                // A floor of 0.0 or below is applied only when allowZeroBidFloor is set. Otherwise
                // the ad keeps its previous floor and the request carries none.
                if (bidFloor <= 0.0 && !bidFloorParams.bidFloorConfig.allowZeroBidFloor) {
                    Triple(null, bidFloorParams, ecpmBase)
                } else {
                    ad.setBidFloor(ecpmBase, bidFloor)
                    Triple(bidFloor, bidFloorParams, ecpmBase)
                }
            } else {
                Triple(null, bidFloorParams, ecpmBase)
            }
        }
    }

    // endregion

    // region Ad units

    /**
     * Registers a new ad instance at runtime: wires this controller as its listener and
     * notifies the coordinator.
     */
    fun addToAdsList(ad: IWildFullScreenAd) {
        ads.add(ad)
        // The listener is set before the coordinator hears of the unit, so a load it starts
        // reports back here.
        ad.setListener(this)
        coordinator.onUnitRegistered(ad)
    }

    /** Ad unit ids of all registered ads. */
    fun getAdUnitIds(): List<String> {
        return ads.map { it.adUnitConfig.adUnitId }
    }
    // endregion

    // region DefaultLifecycleObserver

    override fun onStart(owner: LifecycleOwner) {
        isStopped.set(false)
        // A long enough background pause (or no recorded one) resets the backoff.
        val wasBackgrounded = backgroundedAtMs != null
        val pauseMs = backgroundedAtMs?.let { clock.nowMs() - it } ?: Long.MAX_VALUE
        backgroundedAtMs = null
        if (cachingOpened.get()) {
            // If no background time was recorded, pauseMs is Long.MAX_VALUE, so the first start
            // always counts as a long pause. For example, with foregroundBackoffResetMs 30000, a
            // 10000 ms pause keeps the current retryCount.
            if (pauseMs >= cacheConfig.foregroundBackoffResetMs) {
                // The pending backoff job is not cancelled here. If it is still waiting, it
                // re-enters with the reset count when it fires.
                retryCount = 0
                // After a real background pause the next load starts a new chain.
                if (wasBackgrounded) chainStartedAtMs.set(null)
                coordinator.onTrigger(LoadTrigger.APP_FOREGROUND)
            } else if (!isRetryPending()) {
                // A pending backoff retry keeps ownership of the next attempt.
                coordinator.onTrigger(LoadTrigger.APP_FOREGROUND)
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        isStopped.set(true)
        // The time stamp lets onStart measure the pause.
        backgroundedAtMs = clock.nowMs()
        coordinator.onStop()
    }

    // endregion

    // region IWildFullScreenAdListener

    override fun onAdLoaded(adInfo: WildAdInfo) {
        adsDelegate?.adCached(adInfo)
    }

    override fun onAdDisplayed(adInfo: WildAdInfo, replayed: Boolean) {
        // Record the impression eCPM for the bid floor calculation.
        bidFloorCalculator.recordLatestECPMImpression(adType, adInfo.ecpm)
    }

    /** A failed display finishes the show; the coordinator reloads the unit. */
    override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
        // A failed display also frees the unit for reloading.
        coordinator.onAdShowFinished(adInfo.adUnitId, LoadTrigger.RELOAD_AFTER_DISPLAY_FAILURE)
    }

    override fun onAdClicked(adInfo: WildAdInfo) { }

    override fun onAdClosed(adInfo: WildAdInfo) {
        coordinator.onAdShowFinished(adInfo.adUnitId, LoadTrigger.RELOAD_AFTER_CLOSE)
    }

    override fun onAdRewarded(adInfo: WildAdInfo) { }

    // endregion

    /** Callbacks through which [HybridLoadCoordinator] reaches this controller. */
    private fun hybridCallbacks() = object : AdUnitLoader.Callbacks {
        override fun isControllerStopped(): Boolean = isStopped.get()
        override fun isAnyAdBeingShown(): Boolean = this@WildFullScreenAdCacheController.isAnyAdBeingShown()
        override fun isMemoryLimited(): Boolean = memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)
        override fun reportMemorySkip(retries: Int) {
            // retries is supplied by the coordinator, not by the LEGACY retryCount.
            analytics.cacheSkip(mediationId, adType, AdError.MemoryLimitReached(), retries)
        }
        override suspend fun performLoad(
            ad: IWildFullScreenAd,
            trigger: LoadTrigger,
            attempt: Int,
            bidFloorRetry: Int,
            attemptSeq: Int,
            backoffDelayMs: Long,
            phasedMode: Boolean,
            chainStartMs: Long,
        ): LoadOutcome = loadAdWithAnalytics(ad, CacheStrategy.HYBRID, trigger, attempt, bidFloorRetry, attemptSeq, backoffDelayMs, phasedMode, chainStartMs)
        // Nothing to do for these notifications.
        override fun onRetryDue(loader: AdUnitLoader) {}

        override fun onUnitLoadCompleted(loader: AdUnitLoader, success: Boolean) {}
    }

    /**
     * LEGACY reload machinery: single-flight cache passes ([startLegacyCache]) with a global
     * exponential backoff ([startCacheWithBackoff]).
     */
    private inner class LegacyCacheCoordinator : CacheCoordinator {

        /**
         * LEGACY ignores the trigger; every source starts the same single-flight pass.
         */
        override fun onTrigger(trigger: LoadTrigger) = startLegacyCache()

        // The trigger carries no policy for LEGACY.
        override suspend fun requestUnit(adUnitId: String, trigger: LoadTrigger) = legacyLoadSpecificAdUnit(adUnitId)

        override fun onAdShowFinished(adUnitId: String, trigger: LoadTrigger) {
            // After a show, the pass refills every idle unit, not only the one that was shown.
            startLegacyCache()
        }

        override fun snapshots(): List<AdUnitLoadStateSnapshot> {
            return ads.map { ad ->
                val unitId = ad.adUnitConfig.adUnitId
                // A pending backoff job means the unit is waiting for a retry.
                val state = when {
                    ad.isReady() -> AdUnitLoadStateSnapshot.State.READY
                    // A unit that is loading again after an error is shown as retrying, not as a
                    // fresh load.
                    ad.isLoading -> if (ad.lastLoadError != null) {
                        AdUnitLoadStateSnapshot.State.RETRYING
                    } else {
                        AdUnitLoadStateSnapshot.State.LOADING
                    }
                    // retryCount and the backoff job are shared, so while a retry is pending every
                    // unit that is neither ready nor loading shows RETRYING.
                    isRetryPending() -> AdUnitLoadStateSnapshot.State.RETRYING
                    ad.lastLoadError != null -> AdUnitLoadStateSnapshot.State.FAILED
                    else -> AdUnitLoadStateSnapshot.State.IDLE
                }
                AdUnitLoadStateSnapshot(
                    adUnitId = unitId,
                    adType = ad.adType,
                    state = state,
                    retryCount = retryCount,
                    floorRetryCount = null,
                    // Last scheduled backoff delay, if any.
                    lastRetryDelayMs = lastRetryDelayMs.takeIf { it > 0 },
                    retryIsPerUnit = false,
                    lastErrorCode = ad.lastLoadError?.errorCode(),
                    lastMediationErrorCode = ad.lastLoadError?.mediationCode,
                    lastBidFloor = ad.getCurrentBidFloor(),
                    lastEcpm = ad.adInfo?.ecpm,
                    isEnabledWithBidFloor = ad.adUnitConfig.isEnabledWithBidFloor,
                    disableMaxAutoRetries = ad.autoRetriesDisabled,
                    disableMaxB2bLoad = ad.b2bLoadDisabled,
                    isReady = ad.isReady(),
                )
            }
        }

        override fun onStop() {
            // Nothing to clean up; a pending backoff job checks isStopped when it fires.
        }

        override fun onUnitRegistered(ad: IWildFullScreenAd) {
            // New units are picked up by the next cache pass.
        }
    }

}
