/*
 * Simulates a full-screen interstitial ad on the main thread. loadAd can wait first, then either
 * fails or marks the ad loaded with fresh ad info and a new id, reporting the result to the
 * listener. showAd can also wait; if the ad is loaded, it opens a fullscreen dialog holding a
 * WebView whose HTML is built from that id. The page reports clicks and closing through a
 * JavaScript bridge named "Android". Closing tears down the dialog and WebView and clears the
 * loaded state. setListener must run before loadAd or showAd because the listener is lateinit.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdError
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.AdUnderlayController
import adsmanager.core.mediation.WildAdInfo
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WildInterstitialAd(
    var config: WildAdUnitConfig
) {
    var isLoaded = false
    private var adId = ""

    private var currentDialog: Dialog? = null
    private var currentWebView: WebView? = null

    private var adInfo: WildAdInfo? = null

    private lateinit var listener: WildFullScreenAdAdapter

    fun setListener(listener: WildFullScreenAdAdapter) {
        this.listener = listener
    }

    /**
     * Bound to Main so listener callbacks and the creation of the dialog and WebView happen on the
     * UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    fun loadAd() {
        scope.launch {
            if (config.shouldDelayLoadWithFallback()) {
                delay(config.loadDelayMsWithFallback())
            }

            if (config.shouldFailLoadWithFallback()) {
                // Resetting here also sets isLoaded to false, so a failed reload leaves no earlier
                // ad showable.
                clearAd()
                adInfo = null
                listener.onAdLoadFailed(AdError.FailedToLoad("Should fail to load"))
            } else {
                adInfo = config.getWildAdInfo()
                isLoaded = true
                // Each successful load gets a new id, which showPopupDialog passes into the
                // generated HTML.
                adId = generateMockAdId()
                listener.onAdLoaded(adInfo!!)
            }
        }
    }

    fun showAd(placementId: String, activity: Activity) {
        scope.launch {
            if (config.shouldDelayShowWithFallback()) {
                delay(config.showDelayMsWithFallback())
            }

            if (!isLoaded) {
                // adInfo is still null if no load has succeeded, so the failure report falls back
                // to ad info taken straight from config.
                listener.onAdDisplayFailed(AdError.AdNotReady(), adInfo ?: config.getWildAdInfo())
            } else {
                if(config.shouldFailShowWithFallback()) {
                    listener.onAdDisplayFailed(AdError.AdPresentationFailed("Should fail to show ad"), adInfo!!)
                }else {
                    // Any exception while building the WebView or dialog, or while showing it,
                    // becomes a display failure; onAdDisplayed is reached only after show()
                    // returns.
                    try {
                            showPopupDialog(placementId, activity)
                        } catch(e: Exception) {
                            listener.onAdDisplayFailed(
                                AdError.AdPresentationFailed(
                                    e.message ?: "Unexpected presentation failed"
                                ), adInfo!!
                            )
                        }
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showPopupDialog(placementId: String, activity: Activity) {

        // Get the top activity
        val topActivity = AdUnderlayController.activeActivity ?: activity

        currentWebView = WebView(topActivity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                cacheMode = WebSettings.LOAD_NO_CACHE
            }

            // Together with LOAD_NO_CACHE, this makes every show render the HTML without reusing
            // cached or earlier page state.
            clearCache(true)
            clearHistory()

            // The bridge holds the activity passed to showAd rather than topActivity, so its
            // callbacks are posted to that activity's UI thread.
            addJavascriptInterface(AdInterface(placementId, activity), "Android")

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                }
            }
        }

        currentDialog = Dialog(topActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(currentWebView!!)
            // Back presses cannot dismiss the dialog, so the page calling closeAd is the close
            // path.
            setCancelable(false)
        }

        currentWebView!!.loadDataWithBaseURL(null, WildHTMLAds.getInterstitialAd(adId), "text/html", "UTF-8", null)
        currentDialog!!.show()

        listener.onAdDisplayed(adInfo!!)
    }

    private fun generateMockAdId(): String {
        return "test-ad-" + UUID.randomUUID()
    }

    private fun clearAd() {
        currentDialog?.dismiss()
        currentDialog = null
        currentWebView?.destroy()
        currentWebView = null
        // Clearing isLoaded means another loadAd is needed before the next showAd can succeed.
        isLoaded = false
        adId = ""
    }

    private fun closeDialog() {
        currentWebView?.apply {
            // Blanking the page and removing the bridge before clearAd destroys the WebView stops
            // the page from calling back during teardown.
            loadUrl("about:blank")
            removeJavascriptInterface("Android")
        }

        clearAd()
        // adInfo is nulled afterwards, so a repeated closeAd call runs teardown again but reports
        // no second close.
        adInfo?.let { listener.onAdClosed(it) }
        adInfo = null
    }

    /**
     * An inner class, so it can reach the enclosing listener and adInfo; JavascriptInterface
     * methods run off the UI thread, hence runOnUiThread.
     */
    inner class AdInterface(private val placementId: String, private val activity: Activity) {
        @JavascriptInterface
        fun onAdClicked(i: Int) {
            activity.runOnUiThread {
                adInfo?.let { listener.onAdClicked(it) }
            }
        }

        @JavascriptInterface
        fun closeAd() {
            activity.runOnUiThread { closeDialog() }
        }
    }

}
