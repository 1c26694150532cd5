/*
 * Simulates a rewarded full-screen ad whose load and show outcomes (delays and forced failures)
 * come from WildAdUnitConfig, reporting each result to a WildFullScreenAdAdapter listener. A
 * successful load sets isLoaded, a fresh adId and adInfo; showAd then puts HTML from WildHTMLAds
 * in a WebView inside a full-screen Dialog. The page calls back through the "Android" JavaScript
 * bridge for clicks, rewards and closing. Closing tears the dialog down and clears isLoaded, so
 * the ad must be loaded again before the next show. setListener must be called before loading or
 * showing.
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

class WildRewardedAd(var config: WildAdUnitConfig) {
    var isLoaded: Boolean = false
    private var adId: String = ""
    /**
     * The Main dispatcher keeps listener callbacks and WebView and Dialog creation on the UI
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private var adInfo: WildAdInfo? = null
    private lateinit var listener: WildFullScreenAdAdapter
    private var currentDialog: Dialog? = null
    private var currentWebView: WebView? = null

    fun setListener(listener: WildFullScreenAdAdapter) {
        this.listener = listener
    }

    fun loadAd() {
        scope.launch {

            if(config.shouldDelayLoadWithFallback()){
                // The wait comes before the failure check, so a forced failure is still reported
                // only after the configured delay.
                delay(config.loadDelayMsWithFallback())
            }

            if(config.shouldFailLoadWithFallback()){
                // A forced failure also dismisses any open dialog and clears isLoaded, so an
                // earlier successful load can no longer be shown.
                clearAd()
                adInfo = null
                listener.onAdLoadFailed(AdError.FailedToLoad("Should fail to load"))
                return@launch
            }

            val wildAdInfo = config.getWildAdInfo()
            isLoaded = true
            // A new id is made on every successful load and passed into the ad HTML.
            adId = generateMockAdId()
            adInfo = wildAdInfo
            listener.onAdLoaded(wildAdInfo)
        }
    }

    fun showAd(placementId: String, activity: Activity) {
        scope.launch {

            if(config.shouldDelayShowWithFallback()){
                delay(config.showDelayMsWithFallback())
            }

            if (!isLoaded){
                // adInfo may be null when nothing has loaded, so fresh info from the config is
                // reported instead.
                listener.onAdDisplayFailed(AdError.AdNotReady(), adInfo ?: config.getWildAdInfo())
                return@launch
            }
            if(config.shouldFailShowWithFallback()) {
                listener.onAdDisplayFailed(AdError.AdPresentationFailed("Should fail to show ad"), adInfo!!)
                return@launch
            }

            // Exceptions from building the WebView or showing the dialog are reported as display
            // failures.
            try {
                showPopupDialog(placementId, activity, config.isPlayableWithFallback())
            } catch (e: Exception) {
                listener.onAdDisplayFailed(AdError.AdPresentationFailed(e.message ?: "Unexpected presentation failed"), adInfo!!)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showPopupDialog(placementId: String, activity: Activity, isPlayableAd: Boolean) {
        // The WebView and dialog use the tracked underlay activity when there is one, while the
        // bridge still posts to the activity passed in.
        val hostActivity = AdUnderlayController.activeActivity ?: activity
        val webView = WebView(hostActivity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            clearCache(true)
            clearHistory()
            addJavascriptInterface(AdInterface(placementId, activity), "Android")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                }
            }
        }
        currentWebView = webView

        val dialog = Dialog(hostActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(webView)
        // Back presses cannot dismiss the dialog, so only the page's closeAd call closes it.
        dialog.setCancelable(false)
        currentDialog = dialog

        val adHtml =
            if (isPlayableAd) WildHTMLAds.getPlayableRewardedAd(adId)
            else WildHTMLAds.getNonPlayableRewardedAd(adId)

        webView.loadDataWithBaseURL(null, adHtml, "text/html", "UTF-8", null)
        dialog.show()
        // This is reported as soon as the dialog is shown, not when the page finishes loading.
        listener.onAdDisplayed(adInfo!!)
    }

    private fun generateMockAdId(): String {
        return "test-ad-${UUID.randomUUID()}"
    }

    /**
     * adInfo is left in place here so that closeDialog can still report it to onAdClosed.
     */
    private fun clearAd() {
        currentDialog?.dismiss()
        currentDialog = null

        currentWebView?.destroy()
        currentWebView = null
        isLoaded = false

        adId = ""
    }

    private fun closeDialog() {
        currentWebView?.apply {
            // The page is blanked and the bridge removed before the WebView is destroyed.
            loadUrl("about:blank")
            removeJavascriptInterface("Android")
        }
        clearAd()
        // adInfo is nulled afterwards, so a repeated closeAd call reports nothing.
        adInfo?.let { listener.onAdClosed(it) }
        adInfo = null
    }

    /**
     * WebView calls these methods off the UI thread, so each one posts its work with
     * runOnUiThread.
     */
    inner class AdInterface(private val placementId: String, private val activity: Activity) {
        @JavascriptInterface
        fun onAdClicked(x: Int) {
            activity.runOnUiThread {
                adInfo?.let { listener.onAdClicked(it) }
            }
        }

        @JavascriptInterface
        fun closeAd() {
            activity.runOnUiThread { closeDialog() }
        }

        @JavascriptInterface
        fun onRewardEarned() {
            activity.runOnUiThread {
                adInfo?.let { listener.onAdRewarded(it) }
            }
        }
    }
}
