package adsmanager.core.mediation

import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerDimensions
import adsmanager.core.api.BannerOffset
import adsmanager.core.api.BannerPosition
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.IBannerPlacementConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.utils.BannerPositioner
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives one banner ad view through its lifecycle: caching a creative with backoff, laying the
 * view out at its configured position and offset, and reporting loads, displays, size changes
 * and clicks to analytics and the delegate.
 *
 * The controller follows configuration changes (e.g. rotation) and its host activity's lifecycle,
 * re-applying the layout and re-anchoring the banner to a new activity when the host is destroyed.
 */
internal class BannerController(
    private val ad: IWildBannerAd,             // The live banner view to drive.
    private val analytics: IAnalyticsReporter,  // Receives the banner's cache, view and click events.
    private var adsConfig: WildAdsConfig,       // The current ads configuration.
    activity: Activity,                         // The activity the banner is presented under.
    private val memoryMonitor: IMemoryMonitor,  // Asks whether caching one more ad would breach the memory ceiling.
    private val mediationId: MediationId,       // Tags cache-skip analytics with the mediation that would hold the ad.
    gamePositions: BannerPositions?,            // Explicit per-orientation placement (showBanner overload); null defers to config.
    private var adsDelegate: IAdsDelegate?,     // Business-level outcome callbacks for the banner.
    private val bannerGate: () -> AdError?,     // Non-null while banner gating blocks display.
    private val currentActivityProvider: () -> Activity? = { null }, // The current top activity, or null when there is none.
    private val isFullScreenAdShowing: () -> Boolean = { false },    // True while a fullscreen ad is showing — the banner must not re-anchor then.
    val scope: CoroutineScope,                  // Scope the cache loop runs in.
) : BroadcastReceiver(), IWildBannerAdListener, Application.ActivityLifecycleCallbacks {

    /** The ad type this controller drives. */
    val adType: AdType = AdType.BANNER

    /** The activity the banner is currently framed against. */
    @Volatile private var hostActivity: Activity = activity

    // Placement config of the global banner.
    private var bannerConfig: IBannerPlacementConfig = adsConfig.globalBannerPlacementConfig

    // Per-orientation placement set by the game; null falls back to the config's automatic position.
    @Volatile
    private var gamePositions: BannerPositions? = gamePositions

    private val activePositions: BannerPositions
        get() = gamePositions ?: BannerPositions.all(bannerConfig.automaticPosition)

    // State of the current banner view, filled in as load/show callbacks fire.

    /** Whether the banner should currently be shown. */
    internal var isBannerVisible = AtomicBoolean(false)

    /** Unique handle for this banner view, echoed into every reported event so events pair up. */
    internal var currentOpportunity: BannerViewOpportunity = BannerViewOpportunity("global-banner")
        private set

    private val sessionStarted = AtomicBoolean(false)

    private val adaptiveSpanLock = Any()

    /** Gate for all scheduling and retry work; flipped on by [destroyBanner] to stop everything. */
    private val isStopped = AtomicBoolean(false)

    internal val isCaching = AtomicBoolean(false)
    private val cacheRequested = AtomicBoolean(false)

    /** Last adaptive content width (dp) pushed to the ad view, used to push only on change. */
    private var lastAdaptiveWidthDp: Int? = null
    private val baseDelayMs = 1_000L
    private val maxDelayMs = 32_000L

    /** Last impression delivered, so the next one can report the gap since it. Null before the first. */
    private var lastImpressionTimestamp: Long? = null

    /** Count of consecutive skipped cache attempts; drives the exponential backoff and resets after a load. */
    internal var retryCount = 0

    /** True once a load has been issued for the banner view. */
    @Volatile
    internal var isBannerLoaded = false

    /** Latched on the first size report of a session so "shown" is reported once; later changes report a resize. */
    internal val hasNotifiedBannerShown = AtomicBoolean(false)

    /** Identity of the size already announced — guards against re-announcing an unchanged size. */
    private var reportedSize: BannerAdSize? = null

    /** True once a real creative arrives (false pre-load) so taps can't reach the blank view. */
    @Volatile
    private var hasLoadedCreative = false

    /** The system insets the banner keeps clear of, as last reported by the window. */
    @Volatile
    private var systemInsets: Insets = Insets.NONE

    /** Info of the current creative; null before the first load. */
    @Volatile
    internal var lastAdInfo: WildAdInfo? = null

    // Geometry helpers

    /**
     * Re-run the layout whenever the banner's host container changes size.
     */
    private val bannerLayoutChangeListener = View.OnLayoutChangeListener { _, left, top, right, bottom,
                                                                           oldLeft, oldTop,
                                                                           oldRight, oldBottom ->
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            // Re-snapshot the box on resize; while visible re-apply the layout, otherwise only report the size.
            refreshLayoutBox()
            if (isBannerVisible.get()) updateLayout() else announceSizeOfLaidOutBanner()
        }
    }

    /** A frame on screen, in pixels. */
    private data class LayoutBox(val leftPx: Int, val topPx: Int, val widthPx: Int, val heightPx: Int)

    /**
     * The slot the banner is laid out in: the adaptive content size (capped to the device's short edge) or the
     * fixed slot, with its width capped to [spanLimitPx].
     */
    private val bannerSlot: BannerDimensions
        get() {
            val density = hostActivity.resources.displayMetrics.density
            val slot = if (ad.isAdaptive) {
                val shortEdgePx = deviceShortEdgePx
                val contentWidthPx = ad.adaptiveContentWidthPx() ?: shortEdgePx
                val widthPx = contentWidthPx.coerceAtMost(shortEdgePx)
                val heightPx = ad.adaptiveContentHeightPx()
                    ?: (ADAPTIVE_FALLBACK_HEIGHT_DP * density).toInt()
                BannerDimensions.ofPx(widthPx, heightPx, density)
            } else fixedSlot(density)
            return BannerDimensions.ofPx(slot.widthPx.coerceAtMost(spanLimitPx), slot.heightPx, density)
        }

    /**
     * The longest span (px) the on-screen frame can give the banner: the frame's height for a banner
     * standing on a side edge, else its width.
     */
    private val spanLimitPx: Int
        get() {
            val box = layoutBoxOnScreen()
            val side = BannerPositioner.isSide(
                BannerPositioner.getBannerPosition(
                    hostActivity,
                    positionForCurrentOrientation(),
                )
            )
            return if (side) box.heightPx else box.widthPx
        }

    /** The advertised fixed slot, or a 320×50 fallback before any creative reports one — already in pixels. */
    private fun fixedSlot(density: Float): BannerDimensions =
        ad.fixedSlotSize?.let { slot ->
            BannerDimensions.ofPx(slot.widthPx.coerceAtMost(deviceShortEdgePx), slot.heightPx, density)
        } ?: BannerDimensions.ofDp(320.0, 50.0, density)

    /**
     * The on-screen size of the slot — width and height swapped for a banner standing on a side edge.
     */
    private val displayedDimensions: BannerDimensions
        get() {
            val slot = bannerSlot
            val position = BannerPositioner.getBannerPosition(
                hostActivity,
                positionForCurrentOrientation(),
            )
            val onSideEdge = position == BannerPosition.LEFT || position == BannerPosition.RIGHT
            return if (onSideEdge) swapped(slot) else slot
        }

    /**
     * The system insets currently kept clear, zeroed unless the config asks to avoid tappable insets.
     */
    private val effectiveSystemInsets: Insets
        get() = if (bannerConfig.avoidTappableInsets) systemInsets else Insets.NONE

    /**
     * Gap (px) kept between a side banner and its screen edge; only applied in landscape.
     */
    private val sideEdgeGapPx: Int
        get() {
            if (hostActivity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) return 0
            return (bannerConfig.sideBannerEdgeGap * hostActivity.resources.displayMetrics.density).toInt()
        }

    /**
     * The slot's top-left corner on screen, in the same frame as [layoutBoxOnScreen].
     */
    private val displayedOffset: BannerOffset
        get() {
            val density = hostActivity.resources.displayMetrics.density
            val box = layoutBoxOnScreen()
            val slot = bannerSlot
            val position = BannerPositioner.getBannerPosition(
                hostActivity,
                positionForCurrentOrientation(),
            )
            val insets = effectiveSystemInsets

            val (offsetXPx, offsetYPx) = when (position) {
                BannerPosition.TOP -> Pair((box.widthPx - slot.widthPx) / 2, insets.top)
                BannerPosition.BOTTOM -> Pair((box.widthPx - slot.widthPx) / 2, box.heightPx - slot.heightPx - insets.bottom)
                BannerPosition.LEFT -> Pair(insets.left + sideEdgeGapPx, (box.heightPx - slot.widthPx) / 2)
                BannerPosition.RIGHT -> Pair(
                    box.widthPx - slot.heightPx - insets.right - sideEdgeGapPx,
                    (box.heightPx - slot.widthPx) / 2,
                )
            }
            return BannerOffset.ofPx(box.leftPx + offsetXPx, box.topPx + offsetYPx, density)
        }

    /** The creative, displayed and offset sizes of the banner; the creative is zero until an ad has loaded. */
    private val currentBannerSize: BannerAdSize
        get() = BannerAdSize(
            creative = (if (lastAdInfo == null) null else ad.creativeSize) ?: BannerDimensions.ZERO,
            displayed = displayedDimensions,
            offset = displayedOffset,
        )

    /** The sizes the app is looking at this instant — slot, offset, creative — or null while the ad is hidden. */
    internal fun getDisplayedBannerSize(): BannerAdSize? =
        if (isBannerVisible.get() && isBannerLoaded) currentBannerSize else null

    /** Screen box the banner is laid out against: the cached snapshot, or a fresh measurement. */
    private fun layoutBoxOnScreen(): LayoutBox = laidOutBox ?: measureLayoutBox()

    /** Screen box of the banner's parent, else the window, else the display. */
    private fun measureLayoutBox(): LayoutBox {
        val host = ad.view.parent as? View
        val decorView = hostActivity.window.decorView
        return when {
            host != null && host.width > 0 && host.height > 0 -> boxOnScreen(host)
            decorView.width > 0 && decorView.height > 0 -> boxOnScreen(decorView)
            else -> {
                val metrics = hostActivity.resources.displayMetrics
                LayoutBox(leftPx = 0, topPx = 0, widthPx = metrics.widthPixels, heightPx = metrics.heightPixels)
            }
        }
    }

    /** Snapshot the current layout box so position math resolves against it. */
    private fun refreshLayoutBox() {
        laidOutBox = measureLayoutBox()
    }

    private fun boxOnScreen(view: View): LayoutBox {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return LayoutBox(location[0], location[1], view.width, view.height)
    }

    // Init

    init {
        ad.setListener(this)

        // Follow configuration changes (e.g. rotation) and the host's lifecycle so the banner is never left over a destroyed activity.
        activity.registerReceiver(this, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
        activity.application.registerActivityLifecycleCallbacks(this)

        // Start the banner session right away unless banner gating blocks it.
        if (bannerGate() == null) {
            beginBannerSession()
        }
    }

    /**
     * Start the banner session once; later calls re-present an automatically displayed banner that is hidden.
     */
    private fun beginBannerSession() {
        if (sessionStarted.compareAndSet(false, true)) {
            currentOpportunity = createBannerViewOpportunity()
            if (bannerConfig.enableAutomaticDisplay) {
                isBannerVisible.set(true)
            }
            if (adsConfig.effectiveCacheConfig().autoCacheBanner) startCacheWithBackoff()
        } else if (bannerConfig.enableAutomaticDisplay && !isBannerVisible.get()) {
            presentBanner()
        }
    }

    /** Start a new banner view opportunity and report it. */
    private fun createBannerViewOpportunity(): BannerViewOpportunity {
        lastImpressionTimestamp = null
        return BannerViewOpportunity(placementName = "global-banner")
            .also(analytics::bannerViewOpportunityStart)
    }

    // Banner management

    /**
     * Show the banner at one automatic [position] in every orientation.
     */
    fun showBanner(position: BannerAutoPosition) {
        showBanner(BannerPositions.all(position))
    }

    /**
     * Show the banner at explicit [positions] for the current and later orientations in this session.
     *
     * The override lives in this session only; the config position is not rewritten.
     */
    fun showBanner(positions: BannerPositions) {
        gamePositions = positions
        if (sessionStarted.compareAndSet(false, true)) currentOpportunity = createBannerViewOpportunity()
        presentBanner()
    }

    /**
     * The one presentation path: lays out the view, attaches the ad surface, and kicks a load if
     * none is in hand yet.
     */
    private fun presentBanner() {
        announceSizeOfLaidOutBanner()
        // A loaded banner keeps its creative; anything else starts its own fetch loop.
        val shouldRequestInitialLoad = !isBannerLoaded
        if (shouldRequestInitialLoad) startCacheWithBackoff()
        isBannerVisible.set(true)
        hostActivity.runOnUiThread {
            // A loaded adaptive banner reloads when its width changed.
            if (!shouldRequestInitialLoad && pushAdaptiveWidth()) ad.load()
            ad.onBannerAttached()
            applyLayout(visible = true)
        }
    }

    /**
     * Hide the banner and stop its refresh cycle.
     */
    fun hideBanner() {
        isBannerVisible.set(false)
        resetAnnouncedSize()
        hostActivity.runOnUiThread {
            if (ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(currentOpportunity)
            }
            ad.onBannerDetached()
            ad.view.visibility = View.INVISIBLE
        }
    }

    /**
     * Tear the banner down for good: stops all scheduling and destroys the banner view.
     */
    fun destroyBanner() {
        isBannerVisible.set(false)
        resetAnnouncedSize()
        isStopped.set(true)
        isBannerLoaded = false
        hasLoadedCreative = false
        runCatching { hostActivity.unregisterReceiver(this) }
        hostActivity.application.unregisterActivityLifecycleCallbacks(this)
        hostActivity.runOnUiThread {
            ad.view.let { (it.parent as? ViewGroup)?.removeView(it) }
            layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
            layoutBoxHost = null
            if (ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(currentOpportunity)
            }
            ad.destroy()
        }
    }

    /**
     * Cache with retries.
     *
     * The first attempt goes out immediately; each attempt skipped for the memory limit waits longer before the next.
     *
     * The request flag makes a request arriving mid-flight win the collision: the loop drains until quiet, so every request gets at least one full attempt.
     */
    private fun startCacheWithBackoff() {
        if (isStopped.getAndSet(false)) {
            hostActivity.registerReceiver(this, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
            hostActivity.application.registerActivityLifecycleCallbacks(this)
        }
        cacheRequested.set(true)
        launchCacheLoop()
    }

    /** Drain [cacheRequested], exactly one loop running at a time. */
    private fun launchCacheLoop() {
        scope.launch {
            if (!isCaching.compareAndSet(false, true)) return@launch
            try {
                while (!isStopped.get() && cacheRequested.compareAndSet(true, false)) {
                    cacheWithBackoff()
                }
            } finally {
                isCaching.set(false)
                // A request that landed as the loop finished gets a loop of its own.
                if (cacheRequested.get() && !isStopped.get()) launchCacheLoop()
            }
        }
    }

    private suspend fun cacheWithBackoff() {
        while (true) {
            if (isStopped.get()) return
            if (isBannerLoaded) return
            if (retryCount > 0) {
                val exponent = retryCount.coerceAtMost(30)
                val delayMs = (baseDelayMs * (1L shl exponent)).coerceAtMost(maxDelayMs)
                delay(delayMs)
            }
            if (isStopped.get()) return
            if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
                analytics.cacheSkip(mediationId, adType, AdError.MemoryLimitReached(), retryCount)
                retryCount++
                continue
            }
            break
        }
        withContext(Dispatchers.Main) {
            if (isStopped.get()) return@withContext
            // Lay the banner out first so the slot has its current size before the load.
            applyLayout(isBannerVisible.get())
            pushAdaptiveWidth()
            ad.load()
            if (isStopped.get()) return@withContext
            isBannerLoaded = true
            if (isBannerVisible.get()) {
                ad.onBannerAttached()
                applyLayout(visible = true)
            }
        }
        retryCount = 0
    }

    /**
     * Enforce the memory ceiling on an already-loaded banner.
     */
    private fun checkMemoryLimit() {
        if (!(memoryMonitor.isMemoryLimitShowForAdTypeReached(adType) && ad.isAutoRefreshActive)) return
        // The banner is no longer loaded; drop its creative state.
        isBannerLoaded = false
        lastAdInfo = null
        hasLoadedCreative = false
        hostActivity.runOnUiThread {
            ad.view.let { (it.parent as? ViewGroup)?.removeView(it) }
            layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
            layoutBoxHost = null
            ad.destroy()
        }
        analytics.bannerPauseAutoRefresh(currentOpportunity)
        startCacheWithBackoff()
    }

    /**
     * Recompute and apply the banner's placement on the main thread.
     */
    fun updateLayout() {
        hostActivity.runOnUiThread { applyLayout(visible = true) }
    }

    /**
     * Re-run layout whenever [view]'s parent container changes size.
     */
    private fun watchLayoutBox(view: View) {
        val host = view.parent as? View ?: return
        if (host === layoutBoxHost) return
        layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
        host.addOnLayoutChangeListener(bannerLayoutChangeListener)
        layoutBoxHost = host
    }

    /**
     * Apply the banner's placement, size and offset on the main thread.
     */
    private fun applyLayout(visible: Boolean) {
        val bannerView = ad.view
        bannerView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        bannerView.isClickable = hasLoadedCreative
        bannerView.elevation = 1000f
        bannerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        bannerView.setWillNotDraw(false)
        bannerView.setBackgroundColor(0x01000000)
        bannerView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        ViewCompat.setOnApplyWindowInsetsListener(bannerView) { _, insets ->
            onSystemInsetsChanged(bannerInsetsFrom(insets))
            insets
        }

        if (bannerView.parent == null) {
            hostActivity.addContentView(bannerView, bannerView.layoutParams ?: FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        watchLayoutBox(bannerView)
        // Snapshot first so the positioning below resolves against the current frame.
        refreshLayoutBox()
        configureBannerLayout(bannerView)
        ViewCompat.requestApplyInsets(bannerView)
        announceSizeOfLaidOutBanner()
    }

    /** The banner's effective insets: the tappable-element insets limited to the bars on screen, merged with display-cutout insets. */
    internal fun bannerInsetsFrom(insets: WindowInsetsCompat): Insets {
        val tappable = Insets.min(
            insets.getInsets(WindowInsetsCompat.Type.tappableElement()),
            barsOnScreen(insets),
        )
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        return Insets.of(
            tappable.left,
            maxOf(tappable.top, cutout.top),
            tappable.right,
            maxOf(tappable.bottom, cutout.bottom),
        )
    }

    /**
     * The bars actually on screen. Below R the relayed system-bar insets are corrected by the window's own
     * system UI flags: a hidden navigation bar gives back its left, right and bottom insets, a hidden status bar its top.
     */
    internal fun barsOnScreen(insets: WindowInsetsCompat, sdkInt: Int = Build.VERSION.SDK_INT): Insets {
        val relayed = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        if (sdkInt >= Build.VERSION_CODES.R) return relayed

        @Suppress("DEPRECATION")
        val visibility = hostActivity.window.decorView.systemUiVisibility
        val navigationHidden = visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0
        val statusHidden = visibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
        return Insets.of(
            if (navigationHidden) 0 else relayed.left,
            if (statusHidden) 0 else relayed.top,
            if (navigationHidden) 0 else relayed.right,
            if (navigationHidden) 0 else relayed.bottom,
        )
    }

    /** Update the banner's inset clearance when the effective insets change. */
    internal fun onSystemInsetsChanged(insets: Insets) {
        if (insets == systemInsets) return
        systemInsets = insets
        if (isBannerVisible.get()) updateLayout()
    }

    /** Position the banner within its container for the resolved position. */
    private fun configureBannerLayout(container: ViewGroup) {
        // Reset the view transform so size and position are measured from a known baseline on every re-layout.
        container.apply {
            rotation = 0f
            translationX = 0f
            translationY = 0f
        }
        val slot = bannerSlot
        val slotWidthPx = slot.widthPx
        val slotHeightPx = slot.heightPx

        // Size the slot to the resolved ad dimensions, and anchor its edge.
        val layoutParams = FrameLayout.LayoutParams(slotWidthPx, slotHeightPx)
        val position = BannerPositioner.getBannerPosition(hostActivity, positionForCurrentOrientation())
        val insets = effectiveSystemInsets

        when (position) {
            BannerPosition.TOP -> {
                layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                layoutParams.topMargin = insets.top
            }
            BannerPosition.BOTTOM -> {
                layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                layoutParams.bottomMargin = insets.bottom
            }
            BannerPosition.LEFT, BannerPosition.RIGHT -> {
                // A side banner is centered, rotated onto its edge and slid out to that edge.
                layoutParams.gravity = Gravity.CENTER
                val containerWidthPx = layoutBoxOnScreen().widthPx
                // A centered banner rotated in place has its edge this far from the container's left;
                // subtract it so the rotated banner lands flush at the intended x.
                val rotatedSquareInsetXPx = (containerWidthPx - slotWidthPx) / 2 +
                    slotWidthPx / 2f - slotHeightPx / 2f

                when (position) {
                    BannerPosition.LEFT -> {
                        container.rotation = BANNER_ROTATION_LEFT
                        container.translationX = insets.left + sideEdgeGapPx - rotatedSquareInsetXPx
                    }
                    BannerPosition.RIGHT -> {
                        container.rotation = BANNER_ROTATION_RIGHT
                        container.translationX = containerWidthPx - slotHeightPx - insets.right -
                            sideEdgeGapPx - rotatedSquareInsetXPx
                    }
                    else -> {}
                }
            }
        }
        container.layoutParams = layoutParams
    }

    /** The slot transposed: width and height swapped, for a banner turned onto its edge. */
    private fun swapped(dimensions: BannerDimensions): BannerDimensions =
        BannerDimensions(
            width = dimensions.height,
            height = dimensions.width,
            widthPx = dimensions.heightPx,
            heightPx = dimensions.widthPx,
        )

    // Layout lifecycle

    /**
     * Report the size of a loaded, visible banner.
     */
    private fun announceSizeOfLaidOutBanner() {
        if (!isBannerLoaded || !isBannerVisible.get()) return
        lastAdInfo?.let { announceBannerSize(it) }
    }

    /**
     * Forget which size was last announced.
     */
    private fun resetAnnouncedSize() {
        synchronized(this) {
            hasNotifiedBannerShown.set(false)
            reportedSize = null
        }
    }

    /**
     * The single reporting point for the banner's size.
     */
    private fun announceBannerSize(info: WildAdInfo) {
        synchronized(this) {
            val size = currentBannerSize
            val isFirst = hasNotifiedBannerShown.compareAndSet(false, true)
            if (!isFirst && size == reportedSize) return
            reportedSize = size
            val report =
                "width=${size.displayed.width} height=${size.displayed.height} offset_x=${size.offset.x} offset_y=${size.offset.y} " +
                "creative_width=${size.creative.width} creative_height=${size.creative.height}"
            if (isFirst) {
                WildLogger.log("[Banner] size reported $report", LogLevel.DEBUG)

                adsDelegate?.bannerAdShown(
                    wildAdInfo = info,
                    placement = currentOpportunity.placementName,
                    adSize = size,
                )
            } else {
                WildLogger.log("[Banner] size changed $report", LogLevel.DEBUG)
                adsDelegate?.bannerAdResized(
                    wildAdInfo = info,
                    placement = currentOpportunity.placementName,
                    adSize = size,
                )
            }
        }
    }

    private fun positionForCurrentOrientation(): BannerAutoPosition {
        val isLandscape = hostActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        return if (isLandscape) activePositions.landscape else activePositions.portrait
    }

    // Applies a new ads configuration to the banner.
    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
        bannerConfig = newConfig.globalBannerPlacementConfig
        if (!bannerConfig.enabled) {
            hideBanner()
        } else if (bannerConfig.enableAutomaticDisplay && !isBannerVisible.get() && bannerGate() == null) {
            // Banner is now allowed to show — start it, unless gating still blocks.
            beginBannerSession()
        } else if (isBannerVisible.get()) {
            updateLayout()
        }
    }

    /**
     * Re-check the banner gate and show or dismiss the banner accordingly.
     */
    internal fun reevaluateBanner() {
        val gateError = bannerGate()
        if (gateError != null) {
            if (isBannerVisible.get()) {
                val opportunity = currentOpportunity
                destroyBanner()
                analytics.bannerViewOpportunityFail(opportunity, gateError)
                sessionStarted.set(false)
            }
        } else if (!isBannerVisible.get() && bannerConfig.enableAutomaticDisplay) {
            beginBannerSession()
        }
    }

    /** Device's short edge in pixels, from the display's real metrics. */
    private val deviceShortEdgePx: Int
        get() {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            hostActivity.windowManager.defaultDisplay.getRealMetrics(metrics)
            return minOf(metrics.widthPixels, metrics.heightPixels)
        }

    /** Adaptive slot span in dp: the device's short edge. */
    private fun adaptiveSpanDp(): Int {
        val density = hostActivity.resources.displayMetrics.density
        if (density <= 0f) return 0
        return (deviceShortEdgePx / density).toInt()
    }

    /**
     * Push the slot span into an adaptive banner, only when it changed since the last push.
     *
     * @return true when a new width was pushed, so the caller can start the load it needs.
     */
    private fun pushAdaptiveWidth(): Boolean {
        if (!ad.isAdaptive) return false
        val span = adaptiveSpanDp()
        if (span <= 0) return false
        synchronized(adaptiveSpanLock) {
            if (span == lastAdaptiveWidthDp) return false
            lastAdaptiveWidthDp = span
        }
        ad.setAdaptiveContentWidthDp(span)
        return true
    }

    // Broadcast Receiver
    override fun onReceive(context: Context?, intent: Intent?) {
        val bannerView = ad.view
        if (bannerView.parent != null && isBannerVisible.get()) {
            bannerView.post {
                if (bannerView.parent != null && isBannerVisible.get()) {
                    refreshLayoutBox()
                    configureBannerLayout(bannerView)
                    bannerView.requestLayout()
                    announceSizeOfLaidOutBanner()
                    // An adaptive banner whose width changed needs a fresh load.
                    if (pushAdaptiveWidth()) ad.load()
                }
            }
        }
    }

    // IWildBannerAdListener
    override fun onAdLoaded(adInfo: WildAdInfo) {
        lastAdInfo = adInfo
        hasLoadedCreative = true
        hostActivity.runOnUiThread { ad.view.isClickable = hasLoadedCreative }
        analytics.bannerCacheSuccess(
            opportunity = currentOpportunity,
            adInfo = adInfo,
            outcome = ad.lastApsBidOutcome,
            layoutParams = ad.layoutAnalyticsParams(),
        )
        checkMemoryLimit()
        if (ad.isAdaptive && isBannerVisible.get()) updateLayout()
    }

    override fun onAdLoadFailed(error: AdError) {
        analytics.bannerCacheFail(
            opportunity = currentOpportunity,
            error = error,
            outcome = ad.lastApsBidOutcome,
        )
        checkMemoryLimit()
    }

    override fun onAdDisplayed(adInfo: WildAdInfo, viewDisplay: Boolean) {
        lastAdInfo = adInfo

        if (viewDisplay) {
            analytics.bannerViewDisplay(currentOpportunity, adInfo)
        } else {
            reportImpression(adInfo)
        }
        announceBannerSize(adInfo)
        adsDelegate?.adImpression(adInfo, currentOpportunity.placementName)
    }

    override fun onAdImpressionPaid(adInfo: WildAdInfo) {
        lastAdInfo = adInfo
        reportImpression(adInfo)
    }

    /**
     * Count one banner impression, reporting the time since the previous one.
     */
    private fun reportImpression(info: WildAdInfo) {
        // The first impression of an opportunity reports no gap.
        val sinceLastImpressionMs = lastImpressionTimestamp?.let { System.currentTimeMillis() - it }
        ImpressionSessionTracker.recordBannerImpression()
        analytics.bannerViewStart(currentOpportunity, info, sinceLastImpressionMs)
        lastImpressionTimestamp = System.currentTimeMillis()
    }

    override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
        analytics.bannerViewFail(currentOpportunity, error, adInfo)
    }

    override fun onAdClicked(adInfo: WildAdInfo) {
        analytics.bannerViewClick(currentOpportunity, adInfo)
    }

    // Activity lifecycle (re-anchor the banner when its host activity dies)

    /** The view whose on-screen box the banner is centered within — the parent it is laid out against; see [layoutBoxOnScreen]. */
    private var layoutBoxHost: View? = null

    /** Layout box cached at the last refresh. See [refreshLayoutBox]. */
    @Volatile private var laidOutBox: LayoutBox? = null

    /** True while the host activity is gone and the banner waits for another one to resume. */
    private var awaitingHost = false

    /**
     * Re-anchor a waiting banner to the activity that resumed, unless a fullscreen ad is showing.
     */
    override fun onActivityResumed(activity: Activity) {
        if (!awaitingHost || activity === hostActivity || isFullScreenAdShowing()) return
        awaitingHost = false
        adoptHost(activity)
    }

    /**
     * Host the banner in [activity] instead of the destroyed one.
     */
    private fun adoptHost(activity: Activity) {
        WildLogger.log("[Banner] re-anchoring the banner to the current activity", LogLevel.WARNING)
        hostActivity = activity
        activity.registerReceiver(this, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
        if (isStopped.get()) return
        moveBannerToHost()
    }

    /**
     * When the host activity is destroyed, re-anchor the banner to the current activity, or pause it
     * until another activity resumes.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (activity !== hostActivity) return
        runCatching { activity.unregisterReceiver(this) }
        // No re-anchor during a configuration change or while a fullscreen ad is showing.
        val next = activity.takeUnless { activity.isChangingConfigurations || isFullScreenAdShowing() }
            ?.let { currentActivityProvider() }
            ?.takeIf { it !== activity }
        if (next == null) {
            awaitingHost = true
            if (ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(currentOpportunity)
            }
            ad.onBannerDetached()
            return
        }
        adoptHost(next)
    }

    /**
     * Move the ad view into the current host activity and lay it out there.
     */
    private fun moveBannerToHost() {
        hostActivity.runOnUiThread {
            ad.view.let { (it.parent as? ViewGroup)?.removeView(it) }
            layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
            layoutBoxHost = null
            laidOutBox = null
            applyLayout(visible = isBannerVisible.get())
            if (isBannerVisible.get()) ad.onBannerAttached()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
}

/** Rotation (degrees) applied to a banner standing on the left edge. */
private const val BANNER_ROTATION_LEFT = -90f

/** Height (dp) assumed for an adaptive banner before it reports its content height. */
private const val ADAPTIVE_FALLBACK_HEIGHT_DP = 50.0

/** Rotation (degrees) applied to a banner standing on the right edge. */
private const val BANNER_ROTATION_RIGHT = 90f
