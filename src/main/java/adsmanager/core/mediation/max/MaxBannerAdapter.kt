package adsmanager.core.mediation.max

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerDimensions
import adsmanager.core.configuration.MaxConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.mediation.aps.ApsBidRunner
import adsmanager.core.mediation.aps.ApsController
import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [IWildBannerAd] implementation for AppLovin MAX.
 *
 * Supports three modes:
 * - **Fixed mobile**: `BANNER`.
 * - **Fixed tablet** (when [AppLovinSdkUtils.isTablet] is true): `LEADER`.
 * - **Adaptive / anchored** ([adaptiveBanner] = true): anchored-adaptive `MaxAdView` built from a
 *   [MaxAdViewConfiguration], using the content width set via [setAdaptiveContentWidthDp] when
 *   available.
 */
class MaxBannerAdapter(
    override val adUnitId: String,
    private val activity: Activity,
    private val adaptiveBanner: Boolean = false,
    private val apsController: ApsController? = null,
    /**
     * Forwarded to [viewabilityTrackingEnabled].
     */
    config: MaxConfig? = null,
) : IWildBannerAd, MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Built during construction, before the properties declared further down are initialised.
     * createBannerAd only reads nullable ones of those, which are still null at this point.
     */
    @Volatile private var bannerAd: MaxAdView = createBannerAd()
    /** Size of the loaded creative, set in [onAdLoaded] and [onAdRevenuePaid]. Null until load. */
    @Volatile override var creativeSize: BannerDimensions? = null
        private set
    private val viewabilityTrackingEnabled = config?.bannerViewabilityTrackingEnabled == true
    private var pendingApsBidOutcome: ApsBidOutcome? = null

    /**
     * One-shot read: returns the outcome of the latest APS bid and clears it, so a second call
     * returns null until another bid completes.
     */
    override val lastApsBidOutcome: ApsBidOutcome?
        get() = pendingApsBidOutcome.also { pendingApsBidOutcome = null }

    override val isAdaptive: Boolean get() = adaptiveBanner

    /** Fixed LEADER slot size on tablets in non-adaptive mode; null otherwise. */
    override val fixedSlotSize: BannerDimensions?
        get() {
            val format = bannerFormat()
            // Only tablets in fixed mode get a fixed slot. In adaptive mode the height follows the
            // loaded creative, so no fixed size is reported.
            return if (adaptiveBanner || format != MaxAdFormat.LEADER) {
                null
            } else {
                BannerDimensions.ofDp(
                    format.size.width.toDouble(),
                    format.size.height.toDouble(),
                    activity.resources.displayMetrics.density,
                )
            }
        }

    override fun setAdaptiveContentWidthDp(widthDp: Int) {
        // Ignored in fixed mode and for zero or negative widths, which keep the previous width.
        if (!adaptiveBanner || widthDp <= 0) return
        // Stored so a view rebuilt by destroy() is built with the same width; the next line
        // applies it to the current view.
        adaptiveWidthDp = widthDp
        bannerAd.setLocalExtraParameter(ADAPTIVE_WIDTH_KEY, widthDp)
    }

    override fun layoutAnalyticsParams(): Map<String, String> =
        mapOf("banner_adaptive" to adaptiveTypeValue())

    private fun adaptiveTypeValue(): String =
        if (adaptiveBanner) "anchored" else "off"

    override fun adaptiveContentHeightPx(): Int? =
        if (adaptiveBanner) anchoredHeightPx() else null

    override fun adaptiveContentWidthPx(): Int? =
        if (adaptiveBanner) {
            // Null until an adaptive load reports a positive creative width.
            loadedCreativeWidthDp?.let { AppLovinSdkUtils.dpToPx(activity, it) }
        } else {
            null
        }

    private fun bannerFormat(): MaxAdFormat =
        if (AppLovinSdkUtils.isTablet(activity)) MaxAdFormat.LEADER else MaxAdFormat.BANNER

    /**
     * Builds a new banner view: anchored-adaptive (`AdaptiveType.ANCHORED`) when [adaptiveBanner]
     * is set, the fixed format otherwise. Auto-refresh stays stopped until the banner is attached.
     */
    private fun createBannerAd(): MaxAdView {
        val format = bannerFormat()
        // A rebuilt view must not size itself from the previous view's creative.
        loadedCreativeHeightDp = null
        loadedCreativeWidthDp = null

        val adView = if (adaptiveBanner) {
            val config = MaxAdViewConfiguration.builder()
                .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                .also { builder -> adaptiveWidthDp?.let { builder.setAdaptiveWidth(it) } }
                .build()
            MaxAdView(adUnitId, format, config)
        } else {
            MaxAdView(adUnitId, format, activity)
        }
        adView.setPlacement(BANNER_PLACEMENT)

        // Adaptive height in px; fixed format height otherwise.
        val heightPx = if (adaptiveBanner) {
            // Creative dimensions were just cleared, so this is the format's adaptive height.
            adaptiveContentHeightPx() ?: fixedHeightPx(format)
        } else {
            fixedHeightPx(format)
        }
        adView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightPx,
        )
        adView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        adView.setListener(this)
        adView.setRevenueListener(this)
        // Lets auto-refresh be paused right away; it is started from onBannerAttached.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        // Stays stopped until onBannerAttached, so a view that is never attached does not refresh.
        adView.stopAutoRefresh()
        return adView
    }

    override fun onBannerAttached() {
        // Skips the restart when auto-refresh is already running.
        if (!autoRefreshActive.get()) {
            startAutoRefresh()
        }
    }

    override fun onBannerDetached() {
        stopAutoRefresh()
    }

    private fun fixedHeightPx(format: MaxAdFormat): Int =
        AppLovinSdkUtils.dpToPx(activity, format.size.height)

    private fun anchoredHeightPx(): Int =
        AppLovinSdkUtils.dpToPx(activity, adaptiveHeightDp())

    /**
     * For example, a loaded creative of 50 dp gives 50; before any load, the format's adaptive
     * height for this activity is used.
     */
    private fun adaptiveHeightDp(): Int =
        resolveAdaptiveHeightDp(loadedCreativeHeightDp, bannerFormat().getAdaptiveSize(activity).height)

    private var listener: IWildBannerAdListener? = null
    private val autoRefreshActive = AtomicBoolean(false)

    // Actual creative-driven dimensions for adaptive sizing. Null until the MaxAd arrives.
    @Volatile private var loadedCreativeHeightDp: Int? = null
    @Volatile private var loadedCreativeWidthDp: Int? = null
    // Content width set via setAdaptiveContentWidthDp; used when a new banner view is built.
    @Volatile private var adaptiveWidthDp: Int? = null

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    // Get Banner View
    override val view: ViewGroup
        get() = this.bannerAd

    /**
     * destroy() leaves the adapter usable: the old view is destroyed and a fresh, stopped one
     * replaces it. Callers holding the old view must fetch the new one through getView().
     */
    override fun destroy() {
        this.bannerAd.destroy()
        // The new view starts with auto-refresh stopped, so the flag must match.
        autoRefreshActive.set(false)
        this.bannerAd = createBannerAd()
    }

    override fun startAutoRefresh() {
        autoRefreshActive.set(true)
        this.bannerAd.startAutoRefresh()
    }

    override fun stopAutoRefresh() {
        autoRefreshActive.set(false)
        this.bannerAd.stopAutoRefresh()
    }

    override fun load() {
        // Captured so the bid callback can tell whether destroy() replaced the view in the
        // meantime.
        val adView = this.bannerAd
        val tablet = AppLovinSdkUtils.isTablet(activity)
        val aps = apsController
        // Without APS the ad loads at once, and pendingApsBidOutcome is left unchanged.
        if (aps == null) {
            adView.loadAd()
            return
        }
        // The thread the callback runs on is set by deliverOnMainThread. The outcome is recorded
        // even when the callback is dropped as stale.
        aps.preBid(
            adType = AdType.BANNER,
            preferLeaderboard = tablet,
            deliver = ApsBidRunner.deliverOnMainThread(),
        ) { bid, outcome ->
            pendingApsBidOutcome = outcome
            // Drop stale callbacks after `destroy()` rebuilds `bannerAd`.
            if (adView === this@MaxBannerAdapter.bannerAd) {
                // Bid parameters must be set before loadAd so that they apply to this request.
                MaxApsAttach.apply(bid) { key, value -> adView.setLocalExtraParameter(key, value) }
                adView.loadAd()
            }
        }
    }

    override val isAutoRefreshActive: Boolean
        get() = autoRefreshActive.get()

    // Events
    override fun onAdLoaded(ad: MaxAd) {
        this.creativeSize = ad.wildCreativeSize(activity)
        // Capture the loaded creative's dimensions for adaptive sizing.
        if (adaptiveBanner) {
            // Zero or negative dimensions keep the previously captured values.
            ad.size?.let { loaded ->
                if (loaded.height > 0) loadedCreativeHeightDp = loaded.height
                if (loaded.width > 0) loadedCreativeWidthDp = loaded.width
            }
        }
        this.listener?.onAdLoaded(ad.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        this.listener?.onAdLoadFailed(AdError.FailedToLoad(
            errorMessage = error.message,
            waterfallParams = error.waterfall.toAnalyticsParams(),
        ))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        this.listener?.onAdDisplayFailed(
            error = AdError.AdPresentationFailed(error.message),
            adInfo = ad.getWildAdInfo(AdType.BANNER)
        )
    }

    override fun onAdClicked(ad: MaxAd) {
        this.listener?.onAdClicked(ad.getWildAdInfo(AdType.BANNER))
    }

    // MaxAdRevenueListener — reports the impression to the listener, refreshing the creative size
    // and, when enabled, attaching the banner's viewability flags.
    override fun onAdRevenuePaid(ad: MaxAd) {
        // Revenue-paid is the impression signal here. The creative size is refreshed because a
        // refresh may change the creative.
        this.creativeSize = ad.wildCreativeSize(activity)
        var adInfo = ad.getWildAdInfo(AdType.BANNER)
        if (viewabilityTrackingEnabled) {
            // Reads from the current view, which after destroy() is the rebuilt one.
            val mask = AppLovinViewabilityProbe.readBannerViewabilityFlags(bannerAd)
            adInfo = adInfo.copy(
                internalParams = adInfo.internalParams + ("viewability_flags" to mask.toString()),
            )
        }
        this.listener?.onAdDisplayed(adInfo, false)
    }

    // No-op; impressions are reported from onAdRevenuePaid.
    override fun onAdDisplayed(ad: MaxAd) = Unit

    // Not used by this adapter.
    override fun onAdHidden(ad: MaxAd) = Unit

    override fun onAdExpanded(ad: MaxAd) = Unit
    override fun onAdCollapsed(ad: MaxAd) = Unit

    companion object {
        /** Placement reported to MAX for banner impressions. */
        internal const val BANNER_PLACEMENT = "global-banner"

        /**
         * Local extra parameter key for the adaptive banner content width in dp, set via
         * `MaxAdView.setLocalExtraParameter`.
         */
        const val ADAPTIVE_WIDTH_KEY = "adaptive_banner_width"

        /**
         * Prefer the [loadedHeightDp] of the loaded creative; fall back to [fallbackHeightDp] when
         * no load has resolved yet.
         */
        internal fun resolveAdaptiveHeightDp(loadedHeightDp: Int?, fallbackHeightDp: Int): Int =
            loadedHeightDp ?: fallbackHeightDp
    }
}
