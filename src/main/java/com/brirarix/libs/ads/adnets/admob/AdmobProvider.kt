/*
 * Adapts the AdMob SDK's interstitial and rewarded-video ads to the ProviderService contract with
 * RxJava streams. initWithProviderConfig must run first, since it sets the context that cache and
 * showBanner use. cache stores its SingleEmitter and resolved unit id in currentAdsResult under
 * the ad type, then starts an SDK load whose listener is this object, so the load callbacks below
 * complete that emitter. show stores its emitter in showEmitter, and later open, click, reward and
 * close callbacks push events into it. Test mode and the consent flags held in fields shape every
 * unit id and AdRequest built here.
 */
package com.brirarix.libs.ads.adnets.admob

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.annotation.Keep

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsProviderTestMode
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.Regulation
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter

// This annotation prevents proguard from renaming methods
@Keep
class AdmobProvider : AdListener(), ProviderService, RewardedVideoAdListener {

  private val log = Logger(this, LoggingPackage.AD_NET)

  override fun getProviderId(): String = "admob"

  override fun initWithProviderConfig(context: Context,
                                      adsConfig: AdsConfig,
                                      realTimeBiddingLogger: RealTimeBiddingLogger,
                                      regulationConsentReader: RegulationConsentReader,
                                      sessionService: SessionService) {
    log.debug("initWithProviderConfig", mapOf("type" to LogType.SETUP, "config" to adsConfig.providersConfiguration.adMobConfig))
    // testMode is replaced only when an AdMob config is present; otherwise it stays INVALID, which
    // makes getActualPlacementId pass caller placement ids through unchanged.
    adsConfig.providersConfiguration.adMobConfig?.let { testMode = it.testMode }
    MobileAds.initialize(context)
    // showBanner casts this context to Activity, so banners need an Activity context here.
    this.context = context
  }

  override fun setRegulationStatus(regulation: Regulation, status: Boolean) {
    super.setRegulationStatus(regulation, status)
  }

  override fun setUserCantGiveGDPRConsent(status: Boolean) {
    // Rebuilds from the current global request configuration so that other tags already set on it
    // are kept, with true mapped to 1 and false to 0.
    val requestConfiguration = MobileAds.getRequestConfiguration()
    MobileAds.setRequestConfiguration(
      requestConfiguration.toBuilder()
        .setTagForUnderAgeOfConsent(if (status) 1 else 0)
        .build()
    )
  }

  override fun setIsApplicationChildDirected(childDirectedTreatment: Boolean) {
    val requestConfiguration = MobileAds.getRequestConfiguration()
    MobileAds.setRequestConfiguration(
      requestConfiguration.toBuilder()
        .setTagForChildDirectedTreatment(if (childDirectedTreatment) 1 else 0)
        .build()
    )
  }

  /**
   * Results are reported as AdShowEvent values through onNext, including errors, and the stream is
   * never completed or errored in this method.
   */
  override fun show(adType: AdType, placementId: String, location: String): Observable<AdShowEvent> =
    Observable.create<AdShowEvent> {
      log.debug("show", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
      // Shared by all later listener callbacks, so a newer show call redirects events from an ad
      // that is still on screen to the newer subscriber.
      showEmitter = it
      when (adType) {
        AdType.INTERSTITIAL -> {
          currentInterstitialLocation = location
          try {
            // An ad that was not loaded yields viewError instead of a show, and the catch also
            // covers a show before any cache, when the lateinit ad field is still unset and
            // reading it throws.
            if (!interstitialAd.isLoaded) it.onNext(AdShowEvent.viewError())
            else interstitialAd.show()
          } catch (t: Throwable) {
            it.onNext(AdShowEvent.viewError())
          }
        }
        AdType.REWARDED_VIDEO -> {
          currentRewardLocation = location
          try {
            if (!rewardedAd.isLoaded) it.onNext(AdShowEvent.viewError())
            else rewardedAd.show()
          } catch (t: Throwable) {
            it.onNext(AdShowEvent.viewError())
          }
        }
        // Banners are shown only through showBanner.
        AdType.BANNER -> it.onNext(AdShowEvent.viewError())
      }
    }

  override fun showBanner(placementId: String, location: String, container: BannerContainer): Observable<AdShowEvent> =
    Observable.create<AdShowEvent> {
      log.debug("showBanner", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
      val actualPlacementId = getActualPlacementId(placementId, AdType.BANNER)
      (context as Activity).runOnUiThread {
        container.addBannerView(
          AdmobBanner(context, actualPlacementId, getAdRequest(), it)
        )
      }
    }

  override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> = Single.create<AdCacheResult> {
    log.debug("cache", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
    val actualPlacementId = getActualPlacementId(placementId, adType)
    // One pending load per type: a newer cache call replaces the entry, and the load callbacks
    // complete only the newest emitter.
    currentAdsResult[adType] = it to actualPlacementId

    when (adType) {
      // A new InterstitialAd is created on each call, and hasCache later compares its adUnitId
      // against the requested placement.
      AdType.INTERSTITIAL -> InterstitialAd(context).apply {
        interstitialAd = this
        adUnitId = actualPlacementId
        adListener = this@AdmobProvider
        loadAd(getAdRequest())
      }
      // The rewarded instance comes from MobileAds, and the unit id goes to loadAd rather than
      // onto the object, so currentRewardPlacement tracks which unit loaded.
      AdType.REWARDED_VIDEO -> MobileAds.getRewardedVideoAdInstance(context).apply {
        rewardedAd = this
        setRewardedVideoAdListener(this@AdmobProvider)
        loadAd(actualPlacementId, getAdRequest())
      }
      // Banners resolve with a fail result instead of an error.
      AdType.BANNER -> it.onSuccess(AdCacheResultProviderFail("cannot cache banners"))
    }
  }

  override fun setHasGDPRConsent(status: Boolean) {
    // Affects only AdRequests built after this call.
    personalizedAdsEnabled = status
  }

  private fun getActualPlacementId(placementId: String, adType: AdType): String =
    if (isTestModeEnabled()) getTestPlacementFor(adType) else placementId

  private fun getAdRequest(): AdRequest {
    val extras = Bundle()
    // The npa extra is added only when personalized ads are disabled; otherwise the extras bundle
    // is sent empty.
    if (!personalizedAdsEnabled) {
      extras.putString("npa", "1")
    }

    return AdRequest.Builder()
      .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
      .build()
  }

  /**
   * The log call only runs first; the result comes from the when block. For example, if an
   * interstitial was cached for unit A, asking about unit B returns false because adUnitId
   * differs.
   */
  override fun hasCache(adType: AdType, placementId: String): Boolean =
    log.debug("hasCache", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
      .let {
        val actualPlacementId = getActualPlacementId(placementId, adType)
        when (adType) {
          AdType.INTERSTITIAL -> ::interstitialAd.isInitialized && interstitialAd.adUnitId == actualPlacementId && interstitialAd.isLoaded
          AdType.REWARDED_VIDEO -> ::rewardedAd.isInitialized && currentRewardPlacement == actualPlacementId && rewardedAd.isLoaded
          // Banners count as cached because they are loaded when showBanner runs.
          AdType.BANNER -> true
        }
      }

  override fun onAdFailedToLoad(errorCode: Int) {
    log.debug("onAdFailedToLoad", mapOf("type" to LogType.AD_NET, "error" to errorCode))
    // Only the interstitial entry is completed, since these AdListener callbacks come from the
    // InterstitialAd. Failure is delivered through onSuccess with a fail result so the Single does
    // not error.
    currentAdsResult[AdType.INTERSTITIAL]?.first?.onSuccess(AdCacheResultProviderFail("Error $errorCode"))
  }

  override fun onAdLoaded() {
    log.debug("onAdLoaded", mapOf("type" to LogType.AD_NET))
    super.onAdLoaded()
    currentAdsResult[AdType.INTERSTITIAL]?.first?.onSuccess(AdCacheResultSuccess())
  }

  override fun onRewardedVideoAdClosed() {
    log.debug("onRewardedVideoAdClosed", mapOf("type" to LogType.AD_NET))
    // The reward outcome is emitted before viewClosed. Resetting the flag keeps one video's reward
    // from counting for the next.
    if (!didRewardVideo) {
      showEmitter.onNext(AdShowEvent.videoNotRewarded())
    } else {
      showEmitter.onNext(AdShowEvent.videoRewarded())
    }
    didRewardVideo = false
    showEmitter.onNext(AdShowEvent.viewClosed())
  }

  override fun onRewardedVideoAdLeftApplication() {
    log.debug("onRewardedVideoAdLeftApplication", mapOf("type" to LogType.AD_NET))
    showEmitter.onNext(AdShowEvent.viewClicked())
  }

  override fun onRewardedVideoAdLoaded() {
    log.debug("onRewardedVideoAdLoaded", mapOf("type" to LogType.AD_NET))
    currentAdsResult[AdType.REWARDED_VIDEO]?.run {
      // Recorded only on a successful load, so hasCache for rewarded video stays false until a
      // load for that exact unit succeeds.
      currentRewardPlacement = second
      first.onSuccess(AdCacheResultSuccess())
    }
  }

  override fun onRewardedVideoAdOpened() {
    log.debug("onRewardedVideoAdOpened", mapOf("type" to LogType.AD_NET))
    showEmitter.onNext(AdShowEvent.viewStarted())
  }

  override fun onRewardedVideoCompleted() {
    log.debug("onRewardedVideoCompleted", mapOf("type" to LogType.AD_NET))
  }

  override fun onRewarded(reward: RewardItem) {
    log.debug("onRewarded", mapOf("type" to LogType.AD_NET))
    // Read and cleared in onRewardedVideoAdClosed.
    didRewardVideo = true
  }

  override fun onRewardedVideoStarted() {
    log.debug("onRewardedVideoStarted", mapOf("type" to LogType.AD_NET))
    // View started is handled by onRewardedVideoAdOpened
  }

  override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
    log.debug("onRewardedVideoAdFailedToLoad", mapOf("type" to LogType.AD_NET, "error" to errorCode))
    currentAdsResult[AdType.REWARDED_VIDEO]?.first?.onSuccess(AdCacheResultProviderFail("Error $errorCode"))
  }

  override fun onAdOpened() {
    log.debug("onAdOpened", mapOf("type" to LogType.AD_NET))
    super.onAdOpened()
    // The interstitial callbacks from here down feed the same showEmitter as the rewarded ones.
    showEmitter.onNext(AdShowEvent.viewStarted())
  }

  override fun onAdClicked() {
    log.debug("onAdClicked", mapOf("type" to LogType.AD_NET))
    super.onAdClicked()
    showEmitter.onNext(AdShowEvent.viewClicked())
  }

  override fun onAdClosed() {
    log.debug("onAdClosed", mapOf("type" to LogType.AD_NET))
    super.onAdClosed()
    showEmitter.onNext(AdShowEvent.viewClosed())
  }

  private lateinit var context : Context
  private lateinit var rewardedAd: RewardedVideoAd
  private lateinit var interstitialAd: InterstitialAd
  /**
   * Maps each ad type to the Single waiting on its current load and the unit id that load used.
   */
  private val currentAdsResult = mutableMapOf<AdType, Pair<SingleEmitter<AdCacheResult>, String>>()
  private var testMode = AdsProviderTestMode.INVALID
  private lateinit var showEmitter : ObservableEmitter<AdShowEvent>
  private var currentRewardLocation = ""
  private var currentInterstitialLocation = ""
  private var currentRewardPlacement = ""
  private var personalizedAdsEnabled = true
  /**
   * Any mode other than INVALID substitutes a test placement for the caller's id.
   */
  private fun isTestModeEnabled() = testMode != AdsProviderTestMode.INVALID
  private fun getTestPlacementFor(adType: AdType): String {
    return when {
      // The INVALID branch is never reached through getActualPlacementId, which calls this only
      // when the mode is not INVALID.
      testMode == AdsProviderTestMode.INVALID -> "X"
      testMode == AdsProviderTestMode.NO_FILL -> "X"
      testMode == AdsProviderTestMode.TIMEOUT -> "X"
      else -> when (adType) {
        AdType.INTERSTITIAL -> "ca-app-pub-3940256099942544/1033173712"
        AdType.REWARDED_VIDEO -> "ca-app-pub-3940256099942544/5224354917"
        AdType.BANNER -> "ca-app-pub-3940256099942544/6300978111"
      }
    }
  }

  /**
   * Set by onRewarded during playback and reset on close.
   */
  private var didRewardVideo = false
}
