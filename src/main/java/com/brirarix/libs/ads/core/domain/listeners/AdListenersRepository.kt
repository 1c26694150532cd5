/*
 * Holds the client's banner, interstitial and rewarded listeners in copy-on-write sets: adding an
 * equal listener twice has no effect, and iterating while another thread registers sees a fixed
 * snapshot.
 */
package com.brirarix.libs.ads.core.domain.listeners

import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Client listeners, each kept once however often it is registered.
 */
class AdListenersRepository {
    /**
     * The sets are public and mutable, so code outside this class can also add or remove entries.
     */
    val bannerListeners = CopyOnWriteArraySet<BannerEventListener>()
    val interstitialListeners = CopyOnWriteArraySet<InterstitialEventListener>()
    val rewardedListeners = CopyOnWriteArraySet<RewardedEventListener>()

    fun registerBannerAdListener(listener: BannerEventListener) {
        bannerListeners.add(listener)
    }

    fun registerInterstitialAdListener(listener: InterstitialEventListener) {
        interstitialListeners.add(listener)
    }

    fun registerRewardedAdListener(listener: RewardedEventListener) {
        rewardedListeners.add(listener)
    }
}
