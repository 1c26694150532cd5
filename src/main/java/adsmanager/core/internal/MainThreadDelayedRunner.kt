package adsmanager.core.internal

import android.os.Handler
import android.os.Looper

/**
 * Production runner backed by a MAIN-thread [Handler].
 *
 * The [DelayedHandle] returned by [schedule] removes the pending run from the handler.
 */
internal object MainThreadDelayedRunner : DelayedRunner {
    /**
     * Lazy, so the main Looper is looked up on the first schedule call.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun schedule(delayMs: Long, action: () -> Unit): DelayedHandle {
        // A fresh Runnable per call means the handle's removeCallbacks cancels only this schedule.
        val r = Runnable { action() }
        handler.postDelayed(r, delayMs)
        return DelayedHandle { handler.removeCallbacks(r) }
    }
}
