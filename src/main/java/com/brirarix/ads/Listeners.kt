package com.brirarix.ads

import android.view.View

/**
 * Where a banner is placed: the game's view that shows the banner views the SDK hands it.
 */
interface BannerContainer {
    fun addBannerView(view: View)
    fun removeBannerView()
}

interface BannerEventListener {
    fun onBannerFail(tag: String?)
    fun onBannerCompleted(tag: String?)
}

interface InterstitialEventListener {
    fun onInterstitialClick(tag: String?)
    fun onInterstitialFail(tag: String?)
    fun onInterstitialView(tag: String?)
    fun onInterstitialViewStart(tag: String?)
    fun onInterstitialReady()
}

interface RewardedEventListener {
    fun onRewardedClick(tag: String?)
    fun onRewardedViewStart(tag: String?)
    fun onRewardedFinishWithNoReward(tag: String?)
    fun onRewardedFinishWithReward(tag: String?)
    fun onRewardedFail(tag: String?)
    fun onRewardedReady()
    fun onRewardedFailedToLoad()
}
