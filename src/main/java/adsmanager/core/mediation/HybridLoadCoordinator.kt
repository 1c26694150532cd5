/*
 * Coordinates loading for a pool of full-screen ad units, each wrapped in an AdUnitLoader whose
 * callbacks report successes back into advancePhase. While phaseCompleted is false, non-explicit
 * triggers only advance a serial phase that starts one idle unit at a time. Once the quota of
 * ready units is met, a PHASED_INITIAL sweep asks every loader to load, and later triggers sweep
 * all loaders. Loaders share one retry policy and, when maxParallelLoads is positive, one
 * semaphore as their load limiter.
 */
package adsmanager.core.mediation

import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock
import adsmanager.core.utils.WildLogger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Hybrid load-coordination strategy — a phased initial serial load, then parallel load:
 *
 *  - During the phase, the coordinator serially promotes one unit at a time for the exact
 *    [CacheConfig.serialInitialLoadCount] quota.
 *  - Once the quota is reached it requests a [LoadTrigger.PHASED_INITIAL] sweep so every unit
 *    loads in parallel; once every unit is ready the phase simply ends.
 */
internal class HybridLoadCoordinator(
    ads: List<IWildFullScreenAd>,
    cacheConfig: CacheConfig,
    capabilities: MediationLoadCapabilities,
    private val scope: CoroutineScope,
    private val callbacks: AdUnitLoader.Callbacks,
    private val loadEventListener: LoadEventListener = LoadEventListener.NONE,
    private val clock: Clock = SystemClock,
) : CacheCoordinator {

    private val retryPolicy = HybridRetryPolicy(cacheConfig)
    private val managesInternalRetry = capabilities.managesInternalRetry
    private val serialInitialLoadCount = cacheConfig.serialInitialLoadCount

    /**
     * Null when maxParallelLoads is zero or negative; a value of 3 gives one three-permit
     * semaphore shared by every loader.
     */
    private val parallelLoadLimiter: Semaphore? =
        cacheConfig.maxParallelLoads.takeIf { it > 0 }?.let { Semaphore(it) }

    /** Pool units, in declaration order. */
    private val loaders = CopyOnWriteArrayList(ads.map(::newLoader))

    /**
     * True from the start when phased loading is off or there are no ads, so triggers sweep
     * directly and advancePhase returns at once.
     */
    private val phaseCompleted = AtomicBoolean(
        !cacheConfig.phasedInitialLoad || ads.isEmpty(),
    )

    override fun snapshots(): List<AdUnitLoadStateSnapshot> = loaders.map { it.snapshot() }

    private fun newLoader(ad: IWildFullScreenAd): AdUnitLoader = AdUnitLoader(
        ad = ad,
        retryPolicy = retryPolicy,
        managesInternalRetry = managesInternalRetry,
        scope = scope,
        callbacks = object : AdUnitLoader.Callbacks by callbacks {
            override fun onUnitLoadCompleted(loader: AdUnitLoader, success: Boolean) {
                callbacks.onUnitLoadCompleted(loader, success)
                // A success from a loader no longer in the pool is still forwarded but does not
                // advance the phase.
                if (success && loader in loaders) advancePhase()
            }

            override fun onRetryDue(loader: AdUnitLoader) {
                // A loader replaced by a re-registration retries no more.
                if (loader !in loaders) return
                callbacks.onRetryDue(loader)
                // The retry load is issued here, after forwarding, so the delegated callbacks need
                // not issue it.
                loader.requestLoad(LoadTrigger.RETRY_AFTER_FAILURE)
            }
        },
        loadLimiter = parallelLoadLimiter,
        loadEventListener = loadEventListener,
        clock = clock,
    )

    override fun onTrigger(trigger: LoadTrigger) {
        when (trigger) {
            // Explicit triggers skip the phase check and request urgent loads on every unit, even
            // mid-phase.
            LoadTrigger.EXPLICIT -> sweep(trigger, force = true)
            else -> {
                // Mid-phase the trigger itself loads nothing directly; advancePhase decides
                // whether a unit is promoted.
                if (!phaseCompleted.get()) {
                    advancePhase() // may already complete it and kick a parallel sweep
                    return
                }
                sweep(trigger)
            }
        }
    }

    override suspend fun requestUnit(adUnitId: String, trigger: LoadTrigger) {
        // Only the first loader with the id is asked; an unknown id is ignored.
        loaders.firstOrNull { it.adUnitId == adUnitId }?.requestLoad(trigger, urgent = true)
    }

    override fun onAdShowFinished(adUnitId: String, trigger: LoadTrigger) {
        loaders.firstOrNull { it.adUnitId == adUnitId }?.onShowFinished()
        // Every unit is asked to load after a show, whatever the phase.
        sweep(trigger)
    }

    private fun advancePhase() {
        if (phaseCompleted.get()) return
        val states = loaders.map { it to it.state }
        // A unit counts as ready if its loader state is READY or its ad reports ready.
        val readyCount = states.count { (loader, state) ->
            state == AdUnitLoadState.READY || loader.ad.isReady()
        }
        if (readyCount == states.size) {
            markPhaseCompleted()
            return
        }

        // Exact serial phase. A negative numeric config still means "every unit passes
        // through the serial phase before entering steady state".
        val required = if (serialInitialLoadCount < 0) states.size else serialInitialLoadCount
        // With serialInitialLoadCount 2 and one of four units ready, 1 < 2 so another unit is
        // promoted; at two ready the quota path below runs.
        if (readyCount < required) {
            val settling = states.any { (_, state) ->
                state.isLoadPending() || state == AdUnitLoadState.RETRY_WAIT
            }
            // While any unit is loading or waiting to retry, nothing is promoted; a later success
            // or trigger calls advancePhase again.
            if (settling) return
            // Promote the first idle, not-ready unit in declaration order.
            states.firstOrNull { (loader, state) ->
                state == AdUnitLoadState.IDLE && !loader.ad.isReady()
            }?.first?.requestLoad(LoadTrigger.PHASED_INITIAL, phasedMode = true)
            return
        }

        // compareAndSet lets only one concurrent caller run the parallel sweep.
        if (phaseCompleted.compareAndSet(false, true)) {
            if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                WildLogger.log(
                    "[Load] serial initial quota reached; steady state is parallel quota=$required",
                    LogLevel.DEBUG,
                )
            }
            sweep(LoadTrigger.PHASED_INITIAL)
        }
    }

    /**
     * No sweep follows here, since every unit is already ready.
     */
    private fun markPhaseCompleted() {
        if (phaseCompleted.compareAndSet(false, true)) {
            if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                WildLogger.log("[Load] phased initial load completed; steady state is parallel", LogLevel.DEBUG)
            }
        }
    }

    override fun onUnitRegistered(ad: IWildFullScreenAd) {
        // Re-registering an id replaces its loader; the new one is not asked to load here.
        loaders.removeIf { it.adUnitId == ad.adUnitConfig.adUnitId }
        loaders.add(newLoader(ad))
    }

    override fun onStop() {
        loaders.forEach(AdUnitLoader::onStop)
    }

    internal fun loaderSnapshot(): List<AdUnitLoader> = loaders.toList()

    internal val isPhaseCompleted: Boolean get() = phaseCompleted.get()

    private fun sweep(trigger: LoadTrigger, force: Boolean = false) {
        // Loads are urgent only when forced, which onTrigger does just for EXPLICIT.
        loaders.forEach { it.requestLoad(trigger, urgent = force) }
    }
}
