/*
 * Lists what the game can do with the ads SDK. It can show and stop ads by tag, ask whether an ad
 * is ready at a location or an ad type is enabled, and pass consent and child-directed flags. It
 * can also add listeners, policies and analytics, and replace the user type provider.
 */
package com.eldatec.libs.wildlifeads

import android.content.Context

import com.brirarix.ads.BannerContainer
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider

/**
 * The ads SDK as the game sees it.
 */
interface WildlifeAdsSdk {
    fun stop()
    fun showInterstitial(context: Context, tag: String)
    fun showRewarded(context: Context, tag: String)
    fun showBanner(context: Context, tag: String, bannerContainer: BannerContainer)
    fun stopBanner(context: Context, tag: String, bannerContainer: BannerContainer)
    /**
     * Readiness is asked by location, while the show calls take a tag.
     */
    fun isRewardedReadyToShow(location: String): Boolean
    fun isInterstitialReadyToShow(location: String): Boolean
    fun areBannersEnabled(): Boolean
    fun areRewardedsEnabled(): Boolean
    fun areInterstitialsEnabled(): Boolean
    /**
     * Privacy flags that the game passes to the SDK.
     */
    fun setHasGDPRConsent(status: Boolean)
    fun setUserCantGiveGDPRConsent(status: Boolean)
    fun setIsApplicationChildDirected(childDirectedTreatment: Boolean)
    fun addBannerListener(listener: BannerEventListener)
    fun addInterstitialListener(listener: InterstitialEventListener)
    fun addRewardedListener(listener: RewardedEventListener)
    fun addAdPolicy(policy: AdPolicy)
    fun addAnalytics(analytics: Analytics)
    fun updateUserTypeProvider(userTypeProvider: UserTypeProvider)
}
