package adsmanager.core.mediation.aps

import adsmanager.core.api.LogLevel
import adsmanager.core.internal.Clock
import adsmanager.core.internal.SystemClock
import adsmanager.core.utils.WildLogger
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one APS bid request with a stall deadline. Exceeding the deadline does not cancel anything: the
 * caller simply proceeds without a bid.
 *
 * Whichever of {APS answers, the deadline fires} happens first releases [onProceed] exactly once; a late
 * answer after the stall is dropped.
 *
 * Dispatch, timer and clock are injectable so the runner can be driven synchronously.
 */
internal object ApsBidRunner {
    /**
     * How long to wait for APS before proceeding without its bid. Not a network timeout: it only bounds
     * how long the caller waits.
     */
    internal const val BID_STALL_TIMEOUT_MS: Long = 30_000L

    /**
     * A single shared daemon thread runs all stall timers.
     */
    private val stallTimer: ScheduledExecutorService by lazy {
        // A daemon thread, so pending stall timers never keep the process alive. It is created
        // lazily on the first scheduled timeout.
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "wild-aps-bid-stall").apply { isDaemon = true }
        }
    }

    /**
     * [deliver] defaults to [DeliverOnCallbackThread], which runs [onProceed] on whichever thread settles
     * the bid; pass [deliverOnMainThread] to hop onto the main thread instead.
     */
    fun run(
        loader: IApsBidLoader,
        request: ApsBidRequest,
        deliver: ((() -> Unit) -> Unit) = DeliverOnCallbackThread,
        bidStallTimeoutMs: Long = BID_STALL_TIMEOUT_MS,
        scheduleTimeout: ((Long, () -> Unit) -> Unit) = ::scheduleOnStallTimer,
        clock: Clock = SystemClock,
        onProceed: (ApsBid?, ApsBidOutcome) -> Unit,
    ) {
        // Shared by the stall timer and the APS callback. Whichever reaches proceed first wins.
        val proceeded = AtomicBoolean(false)
        val startMs = clock.nowMs()
        fun proceed(
            bid: ApsBid?,
            result: ApsBidResult,
        ) {
            // Drops any later settle: an answer after the stall, the stall after an answer, or a
            // second callback.
            if (!proceeded.compareAndSet(false, true)) {
                return
            }
            // Measured when the bid settles. For example, a start at 1000 and an answer at 1250
            // gives 250 ms. A stall reports roughly the timeout.
            val latencyMs = clock.nowMs() - startMs
            // With a bid, the outcome comes from the bid itself. A null answer still records
            // RESPONSE.
            val outcome = bid?.let { ApsBidOutcome.from(it, latencyMs = latencyMs) }
                ?: ApsBidOutcome(result = result, latencyMs = latencyMs)
            deliver { onProceed(bid, outcome) }
        }
        // A zero or negative timeout schedules no timer, so the caller waits on APS alone.
        if (bidStallTimeoutMs > 0) {
            // The timer is never cancelled. After an answer it still fires later, and proceed does
            // nothing.
            scheduleTimeout(bidStallTimeoutMs) {
                // The load still proceeds without a bid, so this is only a warning.
                if (!proceeded.get()) {
                    WildLogger.log(
                        "[Mediation] APS bid stalled, loading MAX without an Amazon bid " +
                            "ad_type=${request.adType} timeout_ms=$bidStallTimeoutMs",
                        LogLevel.WARNING,
                    )
                }
                proceed(null, ApsBidResult.STALLED)
            }
        }
        try {
            // The loader may call back synchronously inside loadBid. The once-guard covers that
            // too.
            loader.loadBid(request) { bid -> proceed(bid, ApsBidResult.RESPONSE) }
        } catch (_: Throwable) {
            // Amazon throwing must never break ad loading — degrade to a load without a bid.
            proceed(null, ApsBidResult.SDK_THREW)
        }
    }

    /** Pass-through: bid callbacks arrive on whatever thread APS chooses. */
    val DeliverOnCallbackThread: (() -> Unit) -> Unit = { block -> block() }

    /**
     * Production `deliver`: posts the block to [handler], by default the main thread's.
     */
    fun deliverOnMainThread(handler: Handler = Handler(Looper.getMainLooper())): (() -> Unit) -> Unit =
        { block -> handler.post(block) }

    /**
     * The task stays queued for the full delay even after the bid has settled.
     */
    private fun scheduleOnStallTimer(delayMs: Long, block: () -> Unit) {
        stallTimer.schedule(Runnable { block() }, delayMs, TimeUnit.MILLISECONDS)
    }
}
