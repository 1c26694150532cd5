package adsmanager.core.mediation

import adsmanager.core.R
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The full-screen underlay behind a back-to-back chain: ads are shown over it ([activeActivity]), it
 * counts down [secondsToSkip] before it closes, a tap on its skip label closes it at once, and its
 * fallbacks close it when the chain stalls.
 */
class AdUnderlayController(
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val fallbackDelayMs: Long = FALLBACK_DELAY_MS,
) : IAdUnderlayController {

    private var secondsToSkip = 0
    private var onSkipAnimEnded: (() -> Unit)? = null
    private var onSkipClicked: (() -> Unit)? = null
    private var activity: UnderlayActivity? = null
    private var closed = false
    private val fallback = Runnable { close(); activity?.finish() }

    override fun open(context: Context, secondsToSkip: Int, onSkipAnimEnded: () -> Unit, onSkipClicked: (() -> Unit)?) {
        this.secondsToSkip = secondsToSkip
        this.onSkipAnimEnded = onSkipAnimEnded
        this.onSkipClicked = onSkipClicked
        closed = false
        opening = this
        val intent = Intent(context, UnderlayActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun attach(underlay: UnderlayActivity) {
        if (closed) return underlay.finish()
        activity = underlay
        activeActivity = underlay
        underlay.label.setOnClickListener {
            onSkipClicked?.invoke()
            close()
            underlay.finish()
        }
        onSkipAnimEnded?.let { handler.post(it) }
        onSkipAnimEnded = null
    }

    override fun close() {
        cancelFallbacks()
        closed = true
        if (activeActivity === activity) activeActivity = null
    }

    override fun cancelFallbacks() {
        handler.removeCallbacks(fallback)
    }

    override fun scheduleSecondAdStartFallback() {
        cancelFallbacks()
        handler.postDelayed(fallback, fallbackDelayMs)
    }

    override fun scheduleFirstAdEndFallback() {
        cancelFallbacks()
        handler.postDelayed(fallback, fallbackDelayMs)
    }

    /** Counts down [secondsToSkip] on the underlay, then finishes it. */
    override fun startCountdown() {
        val underlay = activity ?: return
        var left = secondsToSkip
        val tick = object : Runnable {
            override fun run() {
                if (left <= 0 || underlay.isFinishing) {
                    underlay.finish()
                    activity = null
                    return
                }
                underlay.label.text = "Skip ($left)"
                left--
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(tick)
    }

    /** The underlay screen (theme AdUnderlayTheme). */
    class UnderlayActivity : Activity() {
        internal lateinit var label: TextView

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AdUnderlayTheme)
            super.onCreate(savedInstanceState)
            label = TextView(this).apply {
                text = "Skip"
                setTextColor(Color.WHITE)
                setPadding(48, 48, 48, 48)
            }
            setContentView(FrameLayout(this).apply {
                setBackgroundColor(Color.BLACK)
                addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            })
            opening?.attach(this)
            opening = null
        }

        override fun onDestroy() {
            if (activeActivity === this) activeActivity = null
            super.onDestroy()
        }
    }

    companion object {
        private const val FALLBACK_DELAY_MS = 10_000L
        private var opening: AdUnderlayController? = null

        /** The underlay while it is open; full-screen ads are shown over it. */
        @Volatile
        var activeActivity: Activity? = null
            private set
    }
}
