/*
 * Runs a background pass that caches ads for one ad type, trying its ordered definitions one at a
 * time until one fills or the list runs out. startCache first checks whether a pass is already
 * running, using the status repository it shares with copies made by with(). It then checks the ad
 * type's cache flag, the config switch, emptiness and the policy service; a failed gate sends an
 * error event instead of running. doCache builds a context with a fresh id and start time and
 * sends a start event. startWaterfallCache then walks the definitions, saving a running context
 * per step and a finished context plus finish event at the end.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.WaterfallCacheRoutineErrorEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallCacheRoutineFinishEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallCacheRoutineStartEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallExecutionResult
import com.brirarix.libs.ads.core.domain.events.WaterfallRoutineResult
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyResult
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicySuccess
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultAlreadyCached
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.waterfalls.CacheContext
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatus
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.domain.waterfalls.WaterfallExecutionSource
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.toObservable

import java.util.concurrent.TimeUnit

/**
 * A Waterfall whose definitions are tried in list order during caching. Subscriptions it creates
 * are handed to RxUtils rather than kept on the instance.
 */
class CacheableWaterfall(
    val name: String,
    override val adType: AdType,
    override val trackingId: String?,
    override val isFallback: Boolean,
    override val definitions: List<WaterfallDefinition>,
    private val doCacheWaterfallDefinition: DoCacheWaterfallDefinition,
    private val adsConfig: AdsConfig,
    private val complianceService: PolicyComplianceService,
    internal val cacheRoutineStatusRepository: CacheRoutineStatusRepository,
    private val eventBus: EventBus,
    private val timer: Timer,
    private val uuidGenerator: UUIDGenerator
) : Waterfall {
    /**
     * Both values are computed once at construction, which holds because definitions is a
     * read-only val.
     */
    override val size = definitions.size
    override val isEmpty = definitions.isEmpty()

    /**
     * Returns the first matching index, or -1 when the definition is absent.
     */
    override fun indexOf(waterfallDefinition: WaterfallDefinition) = definitions.indexOf(waterfallDefinition)

    /**
     * True as soon as any single definition reports hasCache; an empty list gives false.
     */
    fun hasCache() =
        definitions.any(WaterfallDefinition::hasCache)

    /**
     * Index of the last definition whose cache result reported success, or -1 after a failure or
     * before any attempt.
     */
    private var currentPointer = -1

    private val log = Logger(this, LoggingPackage.CACHE)

    /**
     * Nothing runs until the Completable is subscribed. It completes once the routine has been
     * launched or rejected, not when caching ends, because doCache subscribes its own chain.
     */
    fun startCache(source: WaterfallExecutionSource): Completable {
        return Completable.fromCallable {
            log.debug("startCache for waterfall", mapOf(
                "type" to LogType.CACHE,
                "adType" to adType,
                "name" to name,
                "source" to source
            ))

            // Gates are checked in this order: an active run first, then the ad type's cache flag,
            // then config, emptiness and policy together.
            if (isWaterfallAlreadyRunning()) {
                log.warning("cache is already in process", mapOf(
                        "type" to LogType.CACHE,
                        "cacheContext" to cacheRoutineStatusRepository.get(adType, waterfallType()),
                        "adType" to adType,
                        "name" to name,
                        "source" to source
                ))
            } else if (!adType.shouldCache()){
                log.warning("cant start cache process for this ad type", mapOf(
                        "type" to LogType.CACHE,
                        "adType" to adType
                ))
            } else {
                // Both the config flag and the policy result are evaluated even for an empty
                // waterfall, so trackRoutineError always receives a real policy result.
                val adTypeEnabled = adsConfig.adTypeEnabled(adType)
                val policyResult = complianceService.adsEnabled(adType, adsConfig)
                if (adTypeEnabled && !isEmpty && policyResult is ShowAdPolicySuccess) {
                    doCache(source)
                } else {
                    // Reached when at least one of the three conditions failed;
                    // getRoutineErrorReason relies on that.
                    trackRoutineError(adTypeEnabled, policyResult)
                }
            }
        }
    }

    /**
     * Returns a copy of this waterfall with the given definition inserted at the given position.
     */
    fun with(waterfallDefinition: WaterfallDefinition, position: Int): CacheableWaterfall {
        // The copy keeps the same repository, event bus and timer, so the original and the copy
        // share running-state records under the same ad type and waterfall type.
        val list = definitions.toMutableList()
        addTo(list, position, waterfallDefinition)
        return CacheableWaterfall(
            name, adType, trackingId, isFallback, list,
            doCacheWaterfallDefinition, adsConfig, complianceService, cacheRoutineStatusRepository, eventBus, timer,
            uuidGenerator
        )
    }

    /**
     * Looks up the stored context by ad type and waterfallType(). A missing record counts as not
     * running. A running record is ignored once stale: one stamped 660000 ms ago gives 660000 >=
     * 600000, so it counts as expired and a new pass may start.
     */
    private fun isWaterfallAlreadyRunning(): Boolean {
        cacheRoutineStatusRepository.get(adType, waterfallType())
            ?.let {
                val isRunning = it.status == CacheRoutineStatus.running
                // a running routine older than ten minutes is considered stale
                val expired =
                    timer.elapsedTimeSince(it.timestamp, TimeUnit.MILLISECONDS) >= 600000L

                return isRunning && !expired
            }

        return false
    }

    private fun trackCacheRoutineStart(cacheContext: CacheContext) {
        log.debug("starting cache routine", mapOf(
                "type" to LogType.CACHE,
                "name" to name,
                "cacheId" to cacheContext.id,
                "adType" to cacheContext.waterfall.adType,
                "isFallback" to cacheContext.waterfall.isFallback,
                "trackingId" to trackingId
        ))

        // A null trackingId is sent as an empty string here, while the error event below passes it
        // through unchanged.
        eventBus.onNext(WaterfallCacheRoutineStartEvent(
            id = cacheContext.id,
            adType = cacheContext.waterfall.adType,
            location = cacheContext.waterfall.waterfallType(),
            trackingId = cacheContext.waterfall.trackingId ?: "",
            definitionsCount = cacheContext.waterfall.size
        ))
    }

    /**
     * Logs and publishes the gate failure; no context is stored, so the repository is left
     * untouched.
     */
    private fun trackRoutineError(adTypeEnabled: Boolean, policyResult: ShowAdPolicyResult) {
        val failedReason = getRoutineErrorReason(adTypeEnabled, policyResult)
        log.warning(
                "error cache routine",
                mapOf(
                        "type" to LogType.CACHE,
                        "name" to name,
                        "adType" to adType,
                        "isFallback" to isFallback,
                        "trackingId" to trackingId,
                        "reason" to failedReason
                )
        )

        eventBus.onNext(WaterfallCacheRoutineErrorEvent(
            adType = adType,
            location = waterfallType(),
            trackingId = trackingId,
            failedReason = failedReason
        ))
    }

    /**
     * Reasons are picked in priority order. A disabled ad type wins over an empty list, and only
     * when both pass is the policy result cast to ShowAdPolicyReject to read its reason. That cast
     * assumes the caller only gets here with a non-success policy result.
     */
    private fun getRoutineErrorReason(adTypeEnabled: Boolean, policyResult: ShowAdPolicyResult) = when {
        !adTypeEnabled -> DisplayFailedReason.ADS_DISABLED
        isEmpty -> DisplayFailedReason.EMPTY_WATERFALL
        else -> with(policyResult as ShowAdPolicyReject) { displayFailedReason }
    }

    private fun trackCacheRoutineFinish(result: WaterfallRoutineResult, cacheContext: CacheContext) {
        log.debug("end cache routine", mapOf(
                "type" to LogType.CACHE,
                "lastVisitedPosition" to result.position,
                "routineResult" to result.result,
                "name" to name,
                "cacheId" to cacheContext.id,
                "adType" to cacheContext.waterfall.adType,
                "isFallback" to cacheContext.waterfall.isFallback,
                "trackingId" to trackingId
        ))

        // Duration is measured from the routine's start stamp: a context stamped 1000 finishing at
        // 4500 reports 3500 ms.
        val currentTimestamp = timer.currentTimeMillis()

        eventBus.onNext(WaterfallCacheRoutineFinishEvent(
            id = cacheContext.id,
            adType = cacheContext.waterfall.adType,
            location = cacheContext.waterfall.waterfallType(),
            trackingId = cacheContext.waterfall.trackingId ?: "",
            definitionsCount = cacheContext.waterfall.size,
            duration = currentTimestamp - cacheContext.timestamp,
            position = result.position,
            result = result.result,
            providerId = result.providerId,
            placementId = result.placementId,
            source = cacheContext.source
        ))
    }

    /**
     * Used by takeUntil, so the result that satisfies it is still emitted before the stream stops.
     */
    private fun waterfallGotFilledOrReachedEnd(result: WaterfallRoutineResult, cacheContext: CacheContext) =
        waterfallGotFilled(result) || reachedToEndOfWaterfall(result, cacheContext)

    /**
     * Only the filled outcome counts; notFilled results keep the walk going.
     */
    private fun waterfallGotFilled(result: WaterfallRoutineResult) =
        result.result == WaterfallExecutionResult.filled

    private fun reachedToEndOfWaterfall(result: WaterfallRoutineResult, cacheContext: CacheContext) =
        result.position == cacheContext.waterfall.definitions.size

    /**
     * Without a scheduler, the callable runs on the subscribing thread. It creates the context,
     * sends the start event and then launches the walk.
     */
    private fun doCache(source: WaterfallExecutionSource) {
        val disposable = Single.fromCallable {
            val cacheContext = createInitialContext(this, source)
            trackCacheRoutineStart(cacheContext)
            startWaterfallCache(cacheContext)
        }.subscribe()
        RxUtils.addToSubscriptions(disposable)
    }

    /**
     * The context passed in is the routine's base: its id, start stamp and source are copied into
     * every per-step and final context.
     */
    private fun startWaterfallCache(cacheContext: CacheContext) {
        // concatMap subscribes to each definition only after the previous one completes, so
        // caching is strictly sequential. Before each attempt a running context with that step's
        // position is saved. Both success and already-cached results count as filled. With three
        // definitions where the second fills, results at positions 0 and 1 are emitted; takeUntil
        // stops at 1 and takeLast(1) keeps only that one.
        val disposable = cacheContext.waterfall.definitions.toObservable()
            .concatMap { definition ->
                Single.fromCallable { definition to createContextFrom(cacheContext, definition) }
                    .doOnSuccess { cacheRoutineStatusRepository.put(it.second) }
                    .flatMap { (waterfallDefinition, context) ->
                        cacheWaterfallDefinition(waterfallDefinition, cacheContext.id)
                            .map { adCacheResult ->
                                WaterfallRoutineResult(
                                    result = when (adCacheResult) {
                                        is AdCacheResultSuccess -> WaterfallExecutionResult.filled
                                        is AdCacheResultAlreadyCached -> WaterfallExecutionResult.filled
                                        else -> WaterfallExecutionResult.notFilled
                                    },
                                    providerId = waterfallDefinition.providerId,
                                    position = context.lastVisitedPosition,
                                    placementId = waterfallDefinition.placementId
                                )
                            }
                            .onErrorReturn {
                                // An error from one definition becomes a notFilled result with
                                // empty provider and placement ids, so the chain moves on to the
                                // next definition instead of ending.
                                WaterfallRoutineResult(
                                    result = WaterfallExecutionResult.notFilled,
                                    providerId = "",
                                    position = context.lastVisitedPosition,
                                    placementId = ""
                                )
                            }
                    }.toObservable()
            }
            .takeUntil { result ->
                waterfallGotFilledOrReachedEnd(result, cacheContext)
            }
            .takeLast(1)
            .doOnNext { result ->
                val cachedContext = CacheContext(
                    id = cacheContext.id,
                    waterfall = cacheContext.waterfall,
                    timestamp = cacheContext.timestamp,
                    lastVisitedPosition = result.position,
                    status = CacheRoutineStatus.finished,
                    source = cacheContext.source
                )

                // If nothing fills, the last emitted result reaches here, carrying the position of
                // the final definition tried.
                log.debug("saving waterfall cache context", mapOf(
                        "adType" to adType,
                        "name" to name,
                        "context" to cachedContext,
                        "result" to result
                ))

                // Overwrites the running record with a finished one, which lets
                // isWaterfallAlreadyRunning allow a new pass at once instead of waiting ten
                // minutes.
                cacheRoutineStatusRepository.put(cachedContext)

                // The finish event uses the original context's timestamp, so duration spans the
                // whole walk, not just the last step.
                trackCacheRoutineFinish(result, cacheContext)
            }.subscribe()
        RxUtils.addToSubscriptions(disposable)
    }

    /**
     * The initial context is only used for the start event and as a template; it is not stored, so
     * no running record exists until the first definition step saves one.
     */
    private fun createInitialContext(waterfall: Waterfall, source: WaterfallExecutionSource) =
        CacheContext(
            id = uuidGenerator.next(),
            waterfall = waterfall,
            timestamp = timer.currentTimeMillis(),
            lastVisitedPosition = 0,
            status = CacheRoutineStatus.running,
            source = source
        )

    /**
     * Position comes from indexOf, so when a definition appears twice, both steps report the index
     * of its first occurrence.
     */
    private fun createContextFrom(cacheContext: CacheContext, definition: WaterfallDefinition) =
        CacheContext(
            id = cacheContext.id,
            waterfall = cacheContext.waterfall,
            timestamp = cacheContext.timestamp,
            lastVisitedPosition = cacheContext.waterfall.indexOf(definition),
            status = CacheRoutineStatus.running,
            source = cacheContext.source
        )

    /**
     * Builds the request from this waterfall plus the definition, passes on the routine's cacheId,
     * and updates currentPointer before the result goes downstream.
     */
    internal fun cacheWaterfallDefinition(waterfallDefinition: WaterfallDefinition, cacheId: String): Single<AdCacheResult> {
        return doCacheWaterfallDefinition.invoke(
            WaterfallDefinitionInformation.buildWith(
                waterfall = this@CacheableWaterfall,
                waterfallDefinition = waterfallDefinition
            ), cacheId
        ).flatMap { adCacheResult -> movePointer(adCacheResult, waterfallDefinition) }
    }

    private fun movePointer(adCacheResult: AdCacheResult, waterfallDefinition: WaterfallDefinition): Single<AdCacheResult> {
        return Single.fromCallable {
            // Uses the success flag of the result itself, independent of the filled/notFilled
            // mapping done in startWaterfallCache.
            currentPointer = if (adCacheResult.success) {
                definitions.indexOf(waterfallDefinition)
            } else {
                -1
            }

            return@fromCallable adCacheResult
        }
    }

    /**
     * Positions up to the current size insert normally, with size meaning append. Larger positions
     * are logged and appended at the end. A negative position reaches MutableList.add, which
     * throws IndexOutOfBoundsException.
     */
    private fun addTo(initialList: MutableList<WaterfallDefinition>, position: Int, waterfallDefinition: WaterfallDefinition) {
        if (position <= definitions.size) {
            initialList.add(position, waterfallDefinition)
        } else {
            log.warning("waterfall is shorter than given position, waterfall definition will be added at the end", mapOf(
                    "type" to LogType.CACHE,
                    "waterfallSize" to definitions.size,
                    "position" to position
            ))
            initialList.add(definitions.size, waterfallDefinition)
        }
    }

    /**
     * Entry point for building a waterfall: the shared services given here are passed into the
     * builder.
     */
    companion object {
        /**
         * Starts a builder for a new Waterfall with the given name.
         * @return the WaterfallBuilder
         */
        fun withName(
            name: String,
            adsConfig: AdsConfig,
            complianceService: PolicyComplianceService,
            cacheRoutineStatusRepository: CacheRoutineStatusRepository,
            eventBus: EventBus,
            timer: Timer,
            uuidGenerator: UUIDGenerator
        ): WaterfallBuilder =
            WaterfallBuilder(name, adsConfig, complianceService, cacheRoutineStatusRepository, eventBus, timer, uuidGenerator)
    }
}
