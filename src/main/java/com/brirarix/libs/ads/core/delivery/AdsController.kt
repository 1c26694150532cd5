/*
 * Serves as the SDK's public entry point, passing each call to a domain service, repository or
 * display action. Startup is one shared Completable that runs on the io scheduler. Each display
 * call builds a new Completable and subscribes to it. Every subscription is registered with
 * RxUtils, so stop() disposes all of them and also ends all banner rotations. Readiness checks
 * read the static Waterfalls caches directly, while consent, listener, policy, analytics and user
 * settings are forwarded one to one.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.BannerContainer
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.actions.DisplayFullscreenAd
import com.brirarix.libs.ads.core.actions.Start
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.Waterfalls
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.banner.BannerRotationService
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.policies.AdPoliciesRepository
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class AdsController(
  private val bannerRotationService: BannerRotationService,
  private val displayInterstitialAd: () -> DisplayFullscreenAd,
  private val displayVideoAd: () -> DisplayFullscreenAd,
  private val start: Start,
  private val sessionService: SessionService,
  private val regulationConsentService: RegulationConsentService,
  private val adListenersRepository: AdListenersRepository,
  private val adPolicyRepository: AdPoliciesRepository,
  private val analyticsRepository: AnalyticsRepository
) : BriraRixAdsSdk {

  /**
   * Logs from this controller are tagged with the CONTROLLER package.
   */
  private val log = Logger(this, LoggingPackage.CONTROLLER)

  /**
   * Start runs once per controller, on the io scheduler, whether start() or initialize() comes
   * first.
   */
  private val startup: Completable by lazy { start.invoke().subscribeOn(Schedulers.io()).cache() }

  /**
   * The empty handlers mean a startup failure is ignored on this path; only initialize() logs it.
   * The disposable is registered so that stop() can dispose it.
   */
  override fun start() {
    RxUtils.addToSubscriptions(startup.subscribe({}, {}))
  }

  /**
   * The callback runs on the main thread and only after startup completes. A startup error is
   * logged instead, and the callback is never invoked.
   */
  override fun initialize(onInitialized: Runnable?) {
    RxUtils.addToSubscriptions(
      startup
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onInitialized?.run() }, { error -> onSubscriptionError(error) })
    )
  }

  /**
   * The lazy, cached startup Completable is not reset here, so a later start() or initialize()
   * reuses that same cached Completable and does not call start again.
   */
  override fun stop() {
    bannerRotationService.stopAllBannerRotations()
    RxUtils.disposeEverything()
  }

  /**
   * The location is only logged. The result is true if the primary rewarded waterfall, the
   * fallback one or the rewarded auction holds a cached ad, and a missing auction counts as not
   * ready.
   */
  override fun isRewardedReadyToShow(location: String): Boolean {
    log.debug("isRewardedReadyToShow", mapOf("type" to LogType.CONTROLLER, "location" to location))
    return (Waterfalls.rewardedWaterfall.hasCache()
      || Waterfalls.fallbackRewardedWaterfall.hasCache()
      || Waterfalls.getAuctionFor(AdType.REWARDED_VIDEO)?.hasCache() == true)
  }

  /**
   * This mirrors the rewarded check for the interstitial waterfalls and auction.
   */
  override fun isInterstitialReadyToShow(location: String): Boolean {
    log.debug("isInterstitialReadyToShow", mapOf("type" to LogType.CONTROLLER, "location" to location))
    return (Waterfalls.interstitialWaterfall.hasCache()
      || Waterfalls.fallbackInterstitialWaterfall.hasCache()
      || Waterfalls.getAuctionFor(AdType.INTERSTITIAL)?.hasCache() == true)
  }

  override fun showInterstitial(location: String) {
    log.debug("showInterstitial", mapOf("type" to LogType.CONTROLLER, "location" to location))
    // The factory is called on every show, so each display gets its own DisplayFullscreenAd. That
    // action is then invoked with the location to produce the Completable that safeSubscribe runs.
    safeSubscribe(displayInterstitialAd()(location))
  }

  override fun showRewarded(tag: String) {
    // The tag is logged under the key "location", matching the interstitial path.
    log.debug("showRewarded", mapOf("type" to LogType.CONTROLLER, "location" to tag))
    safeSubscribe(displayVideoAd()(tag))
  }

  override fun showBanner(tag: String, bannerContainer: BannerContainer) {
    log.debug("showBanner", mapOf("type" to LogType.CONTROLLER, "location" to tag))
    bannerRotationService.startBannerRotation(tag, bannerContainer)
  }

  override fun stopBanner(tag: String, bannerContainer: BannerContainer) {
    log.debug("stopBanner", mapOf("type" to LogType.CONTROLLER))
    // Rotation for the tag is stopped before the view is removed from the container.
    bannerRotationService.stopBannerRotation(tag)
    bannerContainer.removeBannerView()
  }

  override fun setHasGDPRConsent(status: Boolean) {
    // True grants GDPR consent and false revokes it; no call leaves the consent state untouched.
    if (status) {
      regulationConsentService.grantGDPRConsent()
    } else {
      regulationConsentService.revokeGDPRConsent()
    }
  }

  override fun setUserCantGiveGDPRConsent(status: Boolean) {
    regulationConsentService.setUserCantGiveGDPRConsent(status)
  }

  override fun setIsApplicationChildDirected(childDirectedTreatment: Boolean) {
    regulationConsentService.setIsApplicationChildDirected(childDirectedTreatment)
  }

  override fun addBannerListener(listener: BannerEventListener) {
    adListenersRepository.registerBannerAdListener(listener)
  }

  override fun addInterstitialListener(listener: InterstitialEventListener) {
    adListenersRepository.registerInterstitialAdListener(listener)
  }

  override fun addRewardedListener(listener: RewardedEventListener) {
    adListenersRepository.registerRewardedAdListener(listener)
  }

  override fun addAdPolicy(policy: AdPolicy) {
    adPolicyRepository.add(policy)
  }

  override fun addAnalytics(analytics: Analytics) {
    analyticsRepository.add(analytics)
  }

  override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {
    sessionService.updateUserTypeProvider(userTypeProvider)
  }

  override fun updateCustomUserId(customUserId: String?) {
    sessionService.updateCustomUserId(customUserId)
  }

  /**
   * A null Completable is skipped without logging. Otherwise completion is logged at debug level,
   * errors are logged at error level, and the disposable is kept so that stop() can cancel a
   * pending display.
   */
  private fun safeSubscribe(completable: Completable?) {
    completable?.subscribe(
      { onSubscriptionComplete() },
      { error -> onSubscriptionError(error) }
    )?.let { RxUtils.addToSubscriptions(it) }
  }

  /**
   * Startup failures from initialize() are also logged here, and they too carry the DISPLAY_ERROR
   * type.
   */
  private fun onSubscriptionError(throwable: Throwable) {
    log.error("Subscription error on controller", mapOf(
      "type" to LogType.DISPLAY_ERROR
    ), throwable)
  }

  private fun onSubscriptionComplete() {
    log.debug("Subscription complete on controller", mapOf(
      "type" to LogType.INITIALIZATION
    ))
  }
}
