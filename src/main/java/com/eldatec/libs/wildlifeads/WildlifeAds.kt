/*
 * Implements WildlifeAdsSdk as a thin adapter over the shared BriraRixAds. Showing, stopping and
 * readiness checks go there, as do consent and policy settings and the registration of listeners,
 * analytics and the user type provider. Only the banner, rewarded and interstitial enabled checks
 * read the ConfigurationService given at construction. WildlifeAdsBuilder creates instances after
 * starting that service and configuring BriraRixAds.
 */
package com.eldatec.libs.wildlifeads

import android.content.Context

import com.brirarix.ads.BannerContainer
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.ads.BriraRixAds
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.eldatec.libs.wildlifeads.core.ConfigurationService

/**
 * Every call except the three enabled checks goes to the BriraRixAds singleton. All instances
 * therefore share one state.
 */
internal class WildlifeAds(
    private val configService: ConfigurationService
) : WildlifeAdsSdk {

    /**
     * Stops the shared BriraRixAds, not just this instance.
     */
    override fun stop() = BriraRixAds.stop()

    /**
     * Passes the tag through unchanged; no readiness check is made here, and
     * isInterstitialReadyToShow answers that separately.
     */
    override fun showInterstitial(context: Context, tag: String) =
        BriraRixAds.showInterstitial(context, tag)

    override fun showRewarded(context: Context, tag: String) =
        BriraRixAds.showRewarded(context, tag)

    /**
     * BriraRixAds takes the container before the tag, which is the reverse of this signature.
     */
    override fun showBanner(
        context: Context,
        tag: String,
        bannerContainer: BannerContainer
    ) = BriraRixAds.showBanner(context, bannerContainer, tag)

    /**
     * Uses the same container-before-tag order as showBanner when passing the call on.
     */
    override fun stopBanner(
        context: Context,
        tag: String,
        bannerContainer: BannerContainer
    ) {
        BriraRixAds.stopBanner(context, bannerContainer, tag)
    }

    /**
     * The location string is passed as is, and BriraRixAds alone decides readiness.
     */
    override fun isRewardedReadyToShow(location: String): Boolean =
        BriraRixAds.isRewardedReadyToShow(location)

    override fun isInterstitialReadyToShow(location: String): Boolean =
        BriraRixAds.isInterstitialReadyToShow(location)

    /**
     * The enabled flags come from the ConfigurationService the builder started, not from
     * BriraRixAds.
     */
    override fun areBannersEnabled() = configService.areBannersEnabled()

    override fun areRewardedsEnabled() = configService.areRewardedsEnabled()

    override fun areInterstitialsEnabled() = configService.areInterstitialsEnabled()

    /**
     * Acts on the same BriraRixAds whose consent flag the builder set before initialization.
     */
    override fun setHasGDPRConsent(status: Boolean) = BriraRixAds.setHasGDPRConsent(status)

    override fun setUserCantGiveGDPRConsent(status: Boolean) =
        BriraRixAds.setUserCantGiveGDPRConsent(status)

    override fun setIsApplicationChildDirected(childDirectedTreatment: Boolean) =
        BriraRixAds.setIsApplicationChildDirected(childDirectedTreatment)

    override fun addBannerListener(listener: BannerEventListener) =
        BriraRixAds.addBannerListener(listener)

    override fun addInterstitialListener(listener: InterstitialEventListener) =
        BriraRixAds.addInterstitialListener(listener)

    override fun addRewardedListener(listener: RewardedEventListener) =
        BriraRixAds.addRewardedListener(listener)

    override fun addAdPolicy(policy: AdPolicy) = BriraRixAds.addAdPolicy(policy)

    override fun addAnalytics(analytics: Analytics) = BriraRixAds.addAnalytics(analytics)

    /**
     * Changes the provider only in BriraRixAds. The PayingUserPolicy the builder created was
     * constructed with the builder's provider, not with this one.
     */
    override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) =
        BriraRixAds.updateUserTypeProvider(userTypeProvider)
}
