package adsmanager.core.mediation

import adsmanager.core.api.BannerDimensions
import adsmanager.core.mediation.aps.ApsBidOutcome
import android.view.ViewGroup

/**
 * Only the methods without defaults must be implemented; the rest default to no-ops or null.
 */
interface IWildBannerAd {
    val adUnitId: String

    /**
     * Load results are reported through the listener registered with setListener.
     */
    fun load()

    /**
     * Destroys the underlying SDK banner view and releases resources.
     */
    fun destroy()

    /** Mediation-specific analytics parameters for the banner layout. */
    fun layoutAnalyticsParams(): Map<String, String> = emptyMap()

    /** Adaptive content height in pixels, or null. */
    fun adaptiveContentHeightPx(): Int? = null

    /** Adaptive content width in pixels, or null. */
    fun adaptiveContentWidthPx(): Int? = null

    /**
     * Sets the measured container width for adaptive banner requests.
     */
    fun setAdaptiveContentWidthDp(widthDp: Int) {}

    /**
     * True when this banner loads a mediation-native adaptive banner.
     */
    val isAdaptive: Boolean get() = false

    /**
     * Fixed slot size of this banner, or null when the size is dynamic.
     */
    val fixedSlotSize: BannerDimensions? get() = null

    /** Returns the ad view. */
    val view: ViewGroup

    /**
     * Returns the currently reported creative size (from the ad object).
     */
    val creativeSize: BannerDimensions?

    /** Starts the periodic refresh loop for this instance. */
    fun startAutoRefresh()

    /** Pauses the mediation SDK's auto-refresh. */
    fun stopAutoRefresh()

    /** True while the mediation SDK's auto-refresh is running. */
    val isAutoRefreshActive: Boolean

    /**
     * The APS bid outcome this banner's request was built around, or null when no APS bid is in play.
     */
    val lastApsBidOutcome: ApsBidOutcome? get() = null

    /**
     * Called when the banner view is attached.
     */
    fun onBannerAttached() {}

    /**
     * Called when the banner view is detached.
     */
    fun onBannerDetached() {}

    /**
     * Registers the lifecycle listener.
     */
    fun setListener(listener: IWildBannerAdListener)

    /**
     * Clears the lifecycle listener without tearing down the underlying SDK view.
     */
    fun removeListener()
}
