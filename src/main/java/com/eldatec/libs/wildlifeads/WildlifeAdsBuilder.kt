/*
 * Collects listeners, consent flags and game policies through chainable with-methods.
 * buildAndInitializeSDK then pushes them into the shared BriraRixAds, starts a
 * ConfigurationService on its domain events and returns a WildlifeAds bound to that service.
 * Because all state goes to the singleton, building twice adds listeners and policies a second
 * time.
 */
package com.eldatec.libs.wildlifeads

import android.content.Context

import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.ads.BriraRixAds
import com.brirarix.libs.ads.core.DefaultUserTypeProvider
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.wildlifeads.core.ConfigurationService
import com.eldatec.libs.wildlifeads.core.PayingUserPolicy
import com.eldatec.libs.wildlifeads.infrastructure.analytics.WildlifeAnalytics

class WildlifeAdsBuilder internal constructor(
    private val context: Context,
    private val analytics: AnalyticsManager,
    private val userTypeProvider: UserTypeProvider = DefaultUserTypeProvider()
) {

    /**
     * Optional listeners; any left null is not registered.
     */
    private var bannerListener: BannerEventListener? = null

    private var interstitialListener: InterstitialEventListener? = null

    private var rewardedListener: RewardedEventListener? = null

    /**
     * Defaults to granted unless withGdprConsentStatusGranted(false) is called.
     */
    private var gdprConsentStatus = true

    /**
     * Passed to setIsApplicationChildDirected, so true marks the app as child-directed; defaults
     * to false.
     */
    private var coppaConsentStatus = false

    /**
     * Appended after the builder's own policies, so the list handed to BriraRixAds starts with
     * PayingUserPolicy.
     */
    private var gamePolicies: List<AdPolicy> = listOf()

    /**
     * Listeners, consent flags, the user type provider, analytics, the custom user id and policies
     * are all handed to BriraRixAds before initialize is called.
     */
    fun buildAndInitializeSDK(onInitialized: Runnable? = null): WildlifeAdsSdk {
        val wlsPolicies = createWLSPolicies()

        val policies = mutableListOf<AdPolicy>()
        policies.addAll(wlsPolicies)
        policies.addAll(gamePolicies)

        // Created and started before any BriraRixAds setting or the initialize call.
        val configurationService = ConfigurationService(BriraRixAds.getDomainEventsObservable())
            .apply { start() }

        val adSdk = WildlifeAds(configurationService)

        bannerListener?.let { BriraRixAds.addBannerListener(it) }
        interstitialListener?.let { BriraRixAds.addInterstitialListener(it) }
        rewardedListener?.let { BriraRixAds.addRewardedListener(it) }

        BriraRixAds.setHasGDPRConsent(gdprConsentStatus)
        BriraRixAds.setIsApplicationChildDirected(coppaConsentStatus)
        BriraRixAds.updateUserTypeProvider(userTypeProvider)
        BriraRixAds.addAnalytics(WildlifeAnalytics(analytics))
        // The analytics first install id becomes the BriraRixAds custom user id.
        BriraRixAds.updateCustomUserId(AnalyticsInfoRetriever.getFirstInstallId(context))

        for (policy in policies) {
            BriraRixAds.addAdPolicy(policy)
        }
        // Runs last, after every setting is in place; the wrapping Runnable skips a null
        // onInitialized.
        BriraRixAds.initialize(context, Runnable { onInitialized?.run() })

        return adSdk
    }

    fun withBannerListener(listener: BannerEventListener) = apply {
        bannerListener = listener
    }

    fun withInterstitialListener(listener: InterstitialEventListener) = apply {
        interstitialListener = listener
    }

    fun withRewardedListener(listener: RewardedEventListener) = apply {
        rewardedListener = listener
    }

    fun withGdprConsentStatusGranted(gdprConsentGranted: Boolean) = apply {
        gdprConsentStatus = gdprConsentGranted
    }

    fun withIsCoppaCompliant(isCoppaCompliant: Boolean) = apply {
        coppaConsentStatus = isCoppaCompliant
    }

    /**
     * Replaces rather than appends, so only the last list given is used.
     */
    fun withGamePolicies(policies: List<AdPolicy>) = apply {
        gamePolicies = policies
    }

    /**
     * PayingUserPolicy uses the same userTypeProvider that is given to BriraRixAds.
     */
    private fun createWLSPolicies(): List<AdPolicy> {
        return listOf(
            PayingUserPolicy(userTypeProvider)
        )
    }
}
