/*
 * Every call except listener registration goes through a null-safe read of the delegate, so its
 * effect depends on whether the delegate has been set yet. Readiness queries turn a missing
 * delegate into false. stopDuringConsoleDebugging is not overridden, so it keeps the interface's
 * empty default. Initialization initializes the delegate only after the builder's work succeeds.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.BannerContainer
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.schedulers.Schedulers

/**
 * Stands for the SDK built from the applied configuration. Until the first one is built, nothing
 * is ready and calls are dropped, except listeners, which go straight to the shared repository.
 */
class SdkProxy(
    private val builder: AdsBuilder,
    private val listeners: AdListenersRepository
) : BriraRixAdsSdk {

    /**
     * Volatile so that a delegate set on another thread, such as the io thread that initialize
     * runs on, is seen by all caller threads. Each method reads it once per call.
     */
    @Volatile
    var delegate: BriraRixAdsSdk? = null

    private val log = Logger(this, LoggingPackage.CONTROLLER)

    /**
     * Loads the configuration, builds and starts the SDK, then initializes it with the callback.
     */
    override fun initialize(onInitialized: Runnable?) {
        // Runs on the io scheduler and returns at once. onInitialized runs only if the delegate is
        // non-null when loading succeeds. A load error is logged and the callback never runs. The
        // Disposable is not kept, so this work cannot be cancelled here.
        builder.loadProxyAndInitialize()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { delegate?.initialize(onInitialized) },
                { log.error("error loading the ads sdk", mapOf("type" to LogType.INITIALIZE_ERROR), it) }
            )
    }

    override fun start() {
        delegate?.start()
    }

    override fun stop() {
        delegate?.stop()
    }

    /**
     * A missing delegate means not ready: false is returned, not an exception.
     */
    override fun isRewardedReadyToShow(location: String) = delegate?.isRewardedReadyToShow(location) ?: false

    override fun isInterstitialReadyToShow(location: String) = delegate?.isInterstitialReadyToShow(location) ?: false

    override fun showInterstitial(location: String) {
        delegate?.showInterstitial(location)
    }

    override fun showRewarded(tag: String) {
        delegate?.showRewarded(tag)
    }

    override fun showBanner(tag: String, bannerContainer: BannerContainer) {
        delegate?.showBanner(tag, bannerContainer)
    }

    override fun stopBanner(tag: String, bannerContainer: BannerContainer) {
        delegate?.stopBanner(tag, bannerContainer)
    }

    override fun setHasGDPRConsent(status: Boolean) {
        delegate?.setHasGDPRConsent(status)
    }

    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        delegate?.setUserCantGiveGDPRConsent(status)
    }

    override fun setIsApplicationChildDirected(childDirectedTreatment: Boolean) {
        delegate?.setIsApplicationChildDirected(childDirectedTreatment)
    }

    /**
     * These three registration methods skip the delegate, so listeners added before initialization
     * are kept and later hear events.
     */
    override fun addBannerListener(listener: BannerEventListener) = listeners.registerBannerAdListener(listener)

    override fun addInterstitialListener(listener: InterstitialEventListener) = listeners.registerInterstitialAdListener(listener)

    override fun addRewardedListener(listener: RewardedEventListener) = listeners.registerRewardedAdListener(listener)

    override fun addAdPolicy(policy: AdPolicy) {
        delegate?.addAdPolicy(policy)
    }

    override fun addAnalytics(analytics: Analytics) {
        delegate?.addAnalytics(analytics)
    }

    override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {
        delegate?.updateUserTypeProvider(userTypeProvider)
    }

    override fun updateCustomUserId(customUserId: String?) {
        delegate?.updateCustomUserId(customUserId)
    }
}
