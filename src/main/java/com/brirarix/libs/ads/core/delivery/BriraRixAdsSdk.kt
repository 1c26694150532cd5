/*
 * Declares the public surface that games call on the ads SDK. It covers the lifecycle, per-type
 * readiness checks and showing, consent and child-directed flags, and the registration of
 * listeners, policies, analytics and user data. SdkProxy implements it and forwards to a delegate.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.BannerContainer
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider

interface BriraRixAdsSdk {
    fun initialize(onInitialized: Runnable?)
    fun start()
    /**
     * This is the only member with a default body, an empty one, so implementers may leave it out.
     */
    fun stopDuringConsoleDebugging() {}
    fun stop()
    fun isRewardedReadyToShow(location: String): Boolean
    fun isInterstitialReadyToShow(location: String): Boolean
    fun showInterstitial(location: String)
    fun showRewarded(tag: String)
    fun showBanner(tag: String, bannerContainer: BannerContainer)
    fun stopBanner(tag: String, bannerContainer: BannerContainer)
    fun setHasGDPRConsent(status: Boolean)
    fun setUserCantGiveGDPRConsent(status: Boolean)
    fun setIsApplicationChildDirected(childDirectedTreatment: Boolean)
    fun addBannerListener(listener: BannerEventListener)
    fun addInterstitialListener(listener: InterstitialEventListener)
    fun addRewardedListener(listener: RewardedEventListener)
    fun addAdPolicy(policy: AdPolicy)
    fun addAnalytics(analytics: Analytics)
    fun updateUserTypeProvider(userTypeProvider: UserTypeProvider)
    fun updateCustomUserId(customUserId: String?)
}
