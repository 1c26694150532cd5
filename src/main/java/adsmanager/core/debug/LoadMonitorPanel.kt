/*
 * Shows the load monitor over the game on the main thread. showIfEnabled checks for a foreground
 * activity and the preference, then posts show. show adds a text view at the bottom start of that
 * activity, records it in panel and starts a one-second refresh loop. Each tick rebuilds the text
 * from getLoadStateSnapshots, and the loop removes its own view once the preference is off, the
 * activity finishes or panel holds another view.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A small panel over the game listing each ad unit's load state, refreshed every second; shown
 * only while [DebugPreferences.isLoadMonitorEnabled] is on.
 */
internal object LoadMonitorPanel {
    private const val REFRESH_MS = 1_000L
    private val handler = Handler(Looper.getMainLooper())
    private var panel: TextView? = null

    fun showIfEnabled(manager: WildlifeAdsManager) {
        val activity = manager.getForegroundActivity() ?: return
        if (!DebugPreferences.isLoadMonitorEnabled(activity)) return
        handler.post { show(activity, manager) }
    }

    private fun show(activity: Activity, manager: WildlifeAdsManager) {
        // A panel already on this activity means nothing to do. For a different activity a new
        // view is made, and the old loop sees panel !== view and removes its own view.
        if (panel?.context === activity) return
        val view = TextView(activity).apply {
            setBackgroundColor(Color.argb(160, 0, 0, 0))
            setTextColor(Color.WHITE)
            textSize = 10f
        }
        activity.addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
        panel = view
        val refresh = object : Runnable {
            override fun run() {
                if (!DebugPreferences.isLoadMonitorEnabled(activity) || activity.isFinishing || panel !== view) {
                    (view.parent as? android.view.ViewGroup)?.removeView(view)
                    // Only the current view clears panel, so an old loop stopping late does not
                    // drop a newer panel.
                    if (panel === view) panel = null
                    return
                }
                view.text = text(manager)
                handler.postDelayed(this, REFRESH_MS)
            }
        }
        refresh.run()
    }

    internal fun text(manager: WildlifeAdsManager): String =
        manager.getLoadStateSnapshots().joinToString("\n") {
            "${it.adType} ${it.adUnitId} ${it.state} retries=${it.retryCount ?: 0}"
        }.ifEmpty { "no ad units" }
}
