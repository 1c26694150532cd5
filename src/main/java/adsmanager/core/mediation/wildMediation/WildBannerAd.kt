/*
 * Simulates a banner ad for a test mediation. load() runs a coroutine on the injected scope that
 * may delay or fail, as the config decides, and then reports the load and display results to the
 * adapter set as listener. On a successful display it builds a new WebView showing HTML from
 * WildHTMLAds inside bannerView. Auto-refresh runs in its own Main-dispatcher scope and calls
 * load() every 30 seconds. listener must be assigned before a load reaches a callback, or the
 * lateinit access throws.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdError
import adsmanager.core.api.BannerSize
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.WildAdInfo

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WildBannerAd(
    val config: WildAdUnitConfig,
    private val context: Context,
    private val scope: CoroutineScope
) {

    lateinit var listener: WildBannerAdapter
    var isLoaded = false
    private var adInfo: WildAdInfo? = null
    private var adId = ""
    private var autoRefreshJob: Job? = null
    private var autoRefreshScope: CoroutineScope? = null

    var bannerView: FrameLayout = FrameLayout(context)

    fun load() {
        // Read before the coroutine starts. A load started by the refresh loop sees a non-null
        // scope here, so after displaying it does not start a second loop.
        val refreshWasRunning = autoRefreshScope != null
        scope.launch {
            if (config.shouldDelayLoadWithFallback())
                delay(config.loadDelayMsWithFallback())

            // A failed load leaves adInfo from the previous load in place, so clicks still report
            // the earlier ad.
            if (config.shouldFailLoadWithFallback()) {
                isLoaded = false
                listener.onAdLoadFailed(AdError.FailedToLoad("Should fail to load"))
                return@launch
            }
            isLoaded = true
            adId = generateMockAdId()
            val adInfo = config.getWildAdInfo()
            this@WildBannerAd.adInfo = adInfo
            listener.onAdLoaded(adInfo)

            if (config.shouldDelayShowWithFallback())
                delay(config.showDelayMsWithFallback())

            // A display failure keeps isLoaded true and skips both building the WebView and
            // starting auto-refresh.
            if (config.shouldFailShowWithFallback()) {
                val error = AdError.AdPresentationFailed("Test mediation configured to fail banner show")
                listener.onAdDisplayFailed(adInfo, error)
            } else {
                initBanner(BannerSize.BANNER)
                // Both checks are needed. Only the first successful display starts the loop, and a
                // load that began before pauseAutoRefresh does not restart refresh on its own.
                if (!refreshWasRunning && autoRefreshScope == null)
                    resumeAutoRefresh()
                listener.onAdDisplayed(adInfo)
            }
        }
    }

    /**
     * Does nothing when no refresh is running, because both fields are null-checked.
     */
    fun pauseAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
        autoRefreshScope?.cancel()
        autoRefreshScope = null
    }

    /**
     * Pausing first keeps at most one refresh loop alive.
     */
    fun resumeAutoRefresh() {
        pauseAutoRefresh()
        autoRefreshScope = CoroutineScope(Dispatchers.Main)
        autoRefreshJob = autoRefreshScope?.launch {
            while (isActive) {
                // load() launches on the outer scope and returns at once, so the next 30-second
                // wait starts without waiting for the load to finish.
                delay(30_000)
                if (isActive) load()
            }
        }
    }

    private fun generateMockAdId(): String {
        return "test-ad-${UUID.randomUUID()}"
    }

    private fun initBanner(size: BannerSize) {
        // The WebView is found by its tag so it can be destroyed only after it has been detached
        // from the container.
        val oldWebView = bannerView.findViewWithTag<WebView>("banner_webview")
        bannerView.removeAllViews()
        oldWebView?.destroy()
        val webViewBanner = WebView(context)
        webViewBanner.tag = "banner_webview"
        webViewBanner.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        with(webViewBanner.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        webViewBanner.setBackgroundColor(Color.TRANSPARENT)

        val html = WildHTMLAds.getBannerAd(
            adUnitId = config.adUnitId
        )
        // The null base URL loads the HTML without an origin, decoded as UTF-8.
        webViewBanner.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        bannerView.addView(webViewBanner)
        // The click listener is set on the container and reads adInfo when clicked, so clicks
        // after clearAd report nothing.
        bannerView.setOnClickListener {
            adInfo?.let { listener.onAdClicked(it) }
        }
    }

    fun clearAd() {
        val webViewBanner = bannerView.findViewWithTag<WebView>("banner_webview")
        webViewBanner?.apply {
            // Loading a blank page before destroy() stops the current content first.
            loadUrl("about:blank")
            destroy()
        }
        bannerView.removeAllViews()
        adInfo = null
        isLoaded = false
    }
}
