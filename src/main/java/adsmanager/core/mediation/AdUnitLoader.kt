package adsmanager.core.mediation

import adsmanager.core.internal.Clock
import adsmanager.core.internal.LoadEvent
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Drives load/retry for a single ad unit: owns its state (idle / queued /
 * loading / retry-wait / ready), its retry counters, and its mutex. The load
 * itself is delegated to [Callbacks.performLoad], implemented by the controller.
 *
 * Backoff is scheduled per-unit ([scheduleRetryLocked]); the cooldown value is
 * computed by the shared [retryPolicy]. The optional [loadLimiter] caps how many
 * loads run at once.
 */
internal class AdUnitLoader(
    val ad: IWildFullScreenAd,
    private val retryPolicy: HybridRetryPolicy,
    private val managesInternalRetry: Boolean,
    private val scope: CoroutineScope,
    internal val callbacks: Callbacks,
    private val loadLimiter: Semaphore? = null,
    private val loadEventListener: LoadEventListener = LoadEventListener.NONE,
    private val clock: Clock = SystemClock,
) {
    /** Host plumbing the loader needs but can't own itself. */
    internal interface Callbacks {
        fun isControllerStopped(): Boolean
        /** True when an ad is currently being shown. */
        fun isAnyAdBeingShown(): Boolean
        /** True when a new load should be skipped to save memory. */
        fun isMemoryLimited(): Boolean
        /** Reports a load skipped because of [isMemoryLimited]. */
        fun reportMemorySkip(retryCount: Int)
        /**
         * Load this unit once and report the result. [trigger] is what kicked
         * the load off; [startedAtMs] is when the current retry chain started.
         */
        suspend fun performLoad(
            ad: IWildFullScreenAd,
            trigger: LoadTrigger,
            retryAttempt: Int,
            floorRetryAttempt: Int,
            attemptSeq: Int,
            backoffDelayMs: Long,
            phasedMode: Boolean,
            startedAtMs: Long,
        ): LoadOutcome
        /** A unit finished a load attempt. [completed] is true IFF the unit
         *  reached READY; false for a failure. */
        fun onUnitLoadCompleted(loader: AdUnitLoader, completed: Boolean)
        /** A unit's backoff elapsed — try to load it again. */
        fun onRetryDue(loader: AdUnitLoader)
    }

    // Guards this unit's state transitions.
    internal val mutex = Mutex()

    /**
     * Only onShowFinished resets this; a successful load leaves it unchanged, unlike
     * floorRetryCount.
     */
    @Volatile
    internal var retryCount = 0
        private set
    /**
     * Failures of this unit whose outcome did not preserve the bid floor.
     * Reset on success.
     */
    @Volatile
    internal var floorRetryCount = 0
        private set
    @Volatile
    internal var lastRetryDelayMs: Long = 0L
        private set
    @Volatile
    internal var state: AdUnitLoadState = AdUnitLoadState.IDLE
        private set
    @Volatile
    private var lastLoadFailed: Boolean = false

    /** When this unit's current load-retry CHAIN started (set by the first attempt, cleared on
     *  success) — passed into every attempt's [Callbacks.performLoad] as `startedAtMs`. */
    @Volatile
    private var chainStartedAtMs: Long? = null

    /**
     * Read and written only while holding mutex, so it isn't volatile.
     */
    private var retryJob: Job? = null
    @Volatile
    private var pendingBackoffDelayMs: Long = 0

    /** Monotonic per-unit attempt counter, passed to [Callbacks.performLoad]. */
    private var attemptSeq = 0

    @Volatile
    internal var lastErrorCode: String? = null
        private set

    private fun snapshotState(): AdUnitLoadStateSnapshot.State {
        val failedBefore = lastLoadFailed
        return when (state) {
            AdUnitLoadState.READY -> AdUnitLoadStateSnapshot.State.READY
            AdUnitLoadState.RETRY_WAIT -> AdUnitLoadStateSnapshot.State.RETRYING
            AdUnitLoadState.QUEUED -> AdUnitLoadStateSnapshot.State.QUEUED
            // A LOADING unit with a previous failure is reported as RETRYING, and an IDLE one as
            // FAILED.
            AdUnitLoadState.LOADING -> if (failedBefore) AdUnitLoadStateSnapshot.State.RETRYING else AdUnitLoadStateSnapshot.State.LOADING
            AdUnitLoadState.IDLE -> if (failedBefore) AdUnitLoadStateSnapshot.State.FAILED else AdUnitLoadStateSnapshot.State.IDLE
        }
    }

    val adUnitId: String get() = ad.adUnitConfig.adUnitId

    /**
     * Pull-based diagnostic snapshot ([AdUnitLoadStateSnapshot]) — a
     * non-locking read of the `@Volatile` fields above.
     */
    fun snapshot(): AdUnitLoadStateSnapshot = AdUnitLoadStateSnapshot(
        adUnitId,
        ad.adType,
        snapshotState(),
        retryCount,
        floorRetryCount,
        lastRetryDelayMs.takeIf { it > 0L },
        true,
        lastErrorCode,
        ad.lastLoadError?.mediationCode,
        ad.getCurrentBidFloor(),
        ad.adInfo?.ecpm,
        ad.adUnitConfig.isEnabledWithBidFloor,
        ad.autoRetriesDisabled,
        ad.b2bLoadDisabled,
        ad.isReady(),
    )

    /**
     * Lifecycle/state event emitter, used from the already-locked state
     * transitions below.
     */
    private fun emit(event: String, detail: String = "") {
        // Called from within mutex.withLock, so the listener runs while this unit's lock is held.
        loadEventListener.onLoadEvent(
            LoadEvent(
                adType = ad.adType,
                adUnitId = adUnitId,
                transition = event,
                detail = detail,
            )
        )
    }

    /**
     * Runs one load attempt: marks the unit LOADING, starts the chain clock on
     * the first attempt and calls [Callbacks.performLoad], holding a
     * [loadLimiter] permit when a limiter is set.
     */
    private suspend fun runLoad(
        trigger: LoadTrigger,
        retryCount: Int,
        floorRetryCount: Int,
        unitAttemptSeq: Int,
        backoffDelayMs: Long,
        phasedMode: Boolean,
    ): LoadOutcome {
        // LOADING is set inside the lambda, so while waiting for a limiter permit the unit still
        // reads as QUEUED. The chain start is recorded once, on the first attempt, and reused by
        // every retry until a success clears it.
        val load: suspend () -> LoadOutcome = {
            state = AdUnitLoadState.LOADING
            emit(
                "loading",
                "trigger=${trigger.value} retry=$retryCount floor_retry=$floorRetryCount phased=$phasedMode",
            )
            val startedAt = chainStartedAtMs ?: clock.nowMs().also { chainStartedAtMs = it }
            callbacks.performLoad(
                ad,
                trigger,
                retryCount,
                floorRetryCount,
                unitAttemptSeq,
                backoffDelayMs,
                phasedMode,
                startedAt,
            )
        }
        // With no limiter the load runs directly. The elvis only falls through when loadLimiter is
        // null, because withPermit returns the non-null LoadOutcome.
        return loadLimiter?.withPermit { load() } ?: load()
    }

    /**
     * Entry point when a slot in this unit has freed up. From IDLE, takes the
     * mutex to make the launch/start decision. Advisory skips for
     * retry-wait/loading/queued, re-checked under the lock.
     *
     * [urgent] is true when a retry-wait unit must be loaded NOW. It cancels
     * the backoff and starts immediately; READY never reloads on this path.
     */
    fun requestLoad(trigger: LoadTrigger, phasedMode: Boolean = false, urgent: Boolean = false) {
        // These reads of the volatile state are advisory and may be stale. The decision is
        // repeated under the mutex below.
        if (state.isLoadPending()) return                 // fast advisory skip
        if (state == AdUnitLoadState.RETRY_WAIT && !urgent) {
            return // respect the backoff
        }
        scope.launch {
            mutex.withLock {
                if (state.isLoadPending()) return@launch  // re-check under lock
                if (state == AdUnitLoadState.RETRY_WAIT) {
                    if (!urgent) return@launch            // wait for onRetryDue (non-urgent guard)
                    // Urgent first attempt: cancel the backoff, skip the delay.
                    retryJob?.cancel()
                    retryJob = null
                    pendingBackoffDelayMs = 0L
                }
                startLoadLocked(trigger, phasedMode)
            }
        }
    }

    /** The unit was just shown and consumed — reset its retry counter before the
     *  follow-up reload. */
    fun onShowFinished() { retryCount = 0 }

    /**
     * Start a load for this unit. The caller MUST hold [mutex]. Skip checks
     * (controller stopped, an ad being shown, already ready or loading, memory
     * limit) run first — under the lock. [phasedMode] is threaded through to
     * [Callbacks.performLoad].
     */
    private fun startLoadLocked(trigger: LoadTrigger, phasedMode: Boolean) {
        // Take the pending backoff and clear it before any early return. Only the first attempt
        // after a retry reports a non-zero backoffDelayMs.
        val backoff = pendingBackoffDelayMs
        pendingBackoffDelayMs = 0L

        if (callbacks.isControllerStopped()) {
            state = AdUnitLoadState.IDLE
            return
        }
        if (callbacks.isAnyAdBeingShown()) {
            state = AdUnitLoadState.IDLE
            return
        }

        // Reported through the same completion callback as a finished load, with completed = true.
        if (ad.isReady()) {
            // Already loaded: report it as ready without starting a new load.
            state = AdUnitLoadState.READY
            callbacks.onUnitLoadCompleted(this, true)
            return
        }

        // Go IDLE rather than QUEUED, so a later requestLoad can try again.
        if (ad.isBeingShown || ad.isLoading) {
            // Shown or already loading: go idle rather than start a second
            // network load for the same unit.
            state = AdUnitLoadState.IDLE
            return
        }

        if (callbacks.isMemoryLimited()) {
            callbacks.reportMemorySkip(retryCount)
            // Count the skip as an attempt and back off, so the unit is retried
            // instead of being left idle.
            retryCount++
            scheduleRetryLocked(false)
            return
        }

        state = AdUnitLoadState.QUEUED
        // Post-increment: the first attempt of this unit gets seq 0.
        val seq = attemptSeq++
        scope.launch {
            // The load runs outside the mutex, so a slow network call doesn't block requestLoad or
            // the retry timer for this unit. The counters are read when this coroutine runs.
            val outcome = runLoad(trigger, retryCount, floorRetryCount, seq, backoff, phasedMode)
            // Record the last failure's code (null on success) for diagnostics.
            // Written just before the write-back mutex acquire, outside the lock.
            lastErrorCode = if (outcome.hasFailure) outcome.errorCode else null
            lastLoadFailed = outcome.hasFailure
            mutex.withLock {
                if (!outcome.hasFailure) {
                    state = AdUnitLoadState.READY
                    // Success clears the bid-floor retry count and the chain start.
                    floorRetryCount = 0
                    chainStartedAtMs = null
                    emit("ready")
                } else {
                    retryCount++
                    // The floor retry count advances only when the outcome did not
                    // preserve the bid floor.
                    if (!outcome.preserveBidFloor) floorRetryCount++
                    if (!managesInternalRetry && !callbacks.isControllerStopped()) {
                        // A connection error gets the short delay from retryPolicy.
                        scheduleRetryLocked(outcome.isConnectionError)
                    } else {
                        state = AdUnitLoadState.IDLE
                        emit("idle", "failed error=${outcome.errorCode ?: "-"}")
                    }
                }
            }
            // Notify after the new state is committed and outside the mutex, so the controller can
            // immediately request another load.
            callbacks.onUnitLoadCompleted(this@AdUnitLoader, !outcome.hasFailure)
        }
    }

    /**
     * Schedule this unit's retry. Sets RETRY_WAIT and launches a timer that,
     * once the cooldown elapsed and the unit is still waiting, moves it back to
     * IDLE and notifies [Callbacks.onRetryDue] unless the controller stopped.
     * [isConnectionError] picks the short vs regular delay via [retryPolicy].
     */
    private fun scheduleRetryLocked(isConnectionError: Boolean) {
        state = AdUnitLoadState.RETRY_WAIT
        val delayMs = retryPolicy.nextCooldownMs(
            retryCount = retryCount,
            isNetworkError = isConnectionError,
        )
        lastRetryDelayMs = delayMs
        pendingBackoffDelayMs = delayMs
        emit(
            "retry-scheduled",
            "in ${delayMs}ms retry=$retryCount error=${lastErrorCode ?: "-"}",
        )

        retryJob = scope.launch {
            // The timer may wake after an urgent request has already moved the unit on. The state
            // check makes a stale timer a no-op.
            delay(delayMs)
            var fire = false
            mutex.withLock {
                if (state == AdUnitLoadState.RETRY_WAIT) {
                    state = AdUnitLoadState.IDLE
                    // The unit still returns to IDLE when the controller is stopped, but no retry
                    // is requested.
                    if (!callbacks.isControllerStopped()) fire = true
                }
            }
            // Notify outside the mutex: the controller may then start a load for this unit.
            if (fire) callbacks.onRetryDue(this@AdUnitLoader)
        }
    }

    fun onStop() {
        // Nothing to cancel here; the stopped state is checked under the mutex
        // before each load and after each result.
    }

}
