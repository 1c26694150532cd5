package adsmanager.core.mediation.forceclose

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Orchestrates the delayed close button for one fullscreen ad: arms itself when the ad starts
 * showing, survives app-background periods by pausing the countdown, and persists nothing
 * across ads. The controller never touches the ad SDK directly; whoever arms it decides what runs
 * on close through its callback.
 *
 * The countdown runs on the main thread. Inert when the feature is not enabled.
 */
class ForceCloseController(
    private val now: () -> Long = { SystemClock.uptimeMillis() },
    private val overlayFactory: (Activity) -> ForceCloseOverlay = { WindowManagerForceCloseOverlay(it) },
    private val processLifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get(),
) {
    private val handler = Handler(Looper.getMainLooper())

    private var enabled = false
    private var delaySeconds = 35

    private var armed = false
    private var wasShown = false
    private var isClicked = false

    private var activityResolver: (() -> Activity?)? = null
    private var onForceClose: (() -> Unit)? = null

    private var overlay: ForceCloseOverlay? = null
    private var showRunnable: Runnable? = null
    private var remainingMs = 0L
    private var segmentStartUptime = 0L

    // Pauses the countdown while the whole app is in the background and resumes it on return.
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Applies the config. [delaySeconds] is clamped into the supported range and a warning is
     * logged if the requested value was out of range.
     */
    fun applyConfig(enabled: Boolean, delaySeconds: Int) {
        // This takes effect on the next arm(); turning the feature off does not cancel an ad that
        // is already armed.
        this.enabled = enabled
        val clamped = delaySeconds.coerceIn(
            MIN_DELAY_SECONDS,
            MAX_DELAY_SECONDS,
        )
        if (clamped != delaySeconds) {
            WildLogger.log(
                "[Config] forceCloseDelaySeconds out of range; clamped " +
                    "requested=$delaySeconds min=$MIN_DELAY_SECONDS " +
                    "max=$MAX_DELAY_SECONDS applied=$clamped",
                LogLevel.WARNING,
            )
        }
        this.delaySeconds = clamped
    }

    val isEnabled: Boolean get() = enabled

    /**
     * Arms the controller for a fullscreen ad that is about to show. [activityResolver] resolves the
     * host activity when the button actually appears (which can be seconds after the request); a null
     * result at that moment skips the overlay silently. [onForceClose] runs after the button is
     * gone.
     */
    fun arm(activityResolver: () -> Activity?, onForceClose: () -> Unit) {
        // When disabled, nothing is stored: no timer, no observer and no callback.
        if (!enabled) return
        // This clears the previous ad's timer, observer and overlay first, and the flags below
        // reset so summary() describes only this ad.
        cancel()
        armed = true
        wasShown = false
        isClicked = false
        this.activityResolver = activityResolver
        this.onForceClose = onForceClose
        // For example, 35 seconds gives 35000 ms. pauseTimer subtracts the foreground time already
        // spent from this.
        remainingMs = delaySeconds * 1000L
        registerLifecycle()
        scheduleTimer()
    }

    /** Cancels the countdown and tears the overlay down. Safe to call any number of times. */
    fun cancel() {
        cancelTimer()
        unregisterLifecycle()
        detachOverlay()
        armed = false
        activityResolver = null
        onForceClose = null
        remainingMs = 0L
        segmentStartUptime = 0L
    }

    fun summary(): ForceCloseSummary = ForceCloseSummary(
        shown = wasShown,
        clicked = isClicked,
        delaySeconds = delaySeconds,
    )

    private fun scheduleTimer() {
        cancelTimer()
        segmentStartUptime = now()
        val runnable = Runnable {
            showRunnable = null
            show()
        }
        showRunnable = runnable
        handler.postDelayed(runnable, remainingMs)
    }

    private fun cancelTimer() {
        showRunnable?.let { handler.removeCallbacks(it) }
        showRunnable = null
    }

    private fun show() {
        // This guards against a runnable firing after cancel() and against a second overlay for
        // the same ad.
        if (!armed || wasShown) return
        // A null host skips the overlay for good: wasShown stays false and nothing reschedules the
        // timer.
        val host = activityResolver?.invoke() ?: return
        val newOverlay = overlayFactory(host)
        overlay = newOverlay
        wasShown = true
        newOverlay.attach { onClick() }
    }

    private fun onClick() {
        // Only the first click detaches the overlay and runs the callback.
        if (isClicked) return
        isClicked = true
        // The button is removed before onForceClose runs, as arm() promises.
        detachOverlay()
        onForceClose?.invoke()
    }

    private fun detachOverlay() {
        overlay?.detach()
        overlay = null
    }

    private fun pauseTimer() {
        // Once the button is shown, backgrounding changes nothing.
        if (!armed || wasShown) return
        val runnable = showRunnable ?: return
        handler.removeCallbacks(runnable)
        showRunnable = null
        // For example, with 35000 ms remaining and a stop after 12000 ms, 23000 ms are left to run
        // when the app returns.
        val elapsed = now() - segmentStartUptime
        remainingMs = (remainingMs - elapsed).coerceAtLeast(0L)
    }

    private fun resumeTimer() {
        if (!armed || wasShown) return
        scheduleTimer()
    }

    private fun registerLifecycle() {
        // Re-arming reuses the observer that is already registered instead of adding a second one.
        if (lifecycleObserver != null) return
        val observer = object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) = pauseTimer()
            override fun onStart(owner: LifecycleOwner) = resumeTimer()
        }
        lifecycleObserver = observer
        handler.post { processLifecycleOwner.lifecycle.addObserver(observer) }
    }

    private fun unregisterLifecycle() {
        lifecycleObserver?.let { handler.post { processLifecycleOwner.lifecycle.removeObserver(it) } }
        lifecycleObserver = null
    }

    companion object {
        /**
         * A delay of 0 shows the button on the next main-looper pass.
         */
        const val MIN_DELAY_SECONDS: Int = 0
        const val MAX_DELAY_SECONDS: Int = 120
    }
}
