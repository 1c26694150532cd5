/*
 * Adapts the Fyber marketplace SDK to the app's ProviderService contract, covering init, consent,
 * caching and showing of interstitial, rewarded and banner ads. Initialization reads the fyber
 * configuration, picks an app id and starts the SDK, whose callback sets the initialized flag and
 * replays cache requests that arrived earlier. Cache requests for full-screen ads create a
 * FyberInterstitialListener per resolved placement, which hasCache and show later look up by the
 * same key. Banners are never cached; showBanner builds a FyberBanner on the UI thread. In test
 * mode every placement id is swapped for a test placement.
 */
package com.brirarix.libs.ads.adnets.fyber

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.AdType.BANNER
import com.brirarix.libs.ads.core.domain.AdType.INTERSTITIAL
import com.brirarix.libs.ads.core.domain.AdType.REWARDED_VIDEO
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsProviderTestMode
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.Single

@Keep
class FyberProvider : ProviderService {

  private val log = Logger(this, LoggingPackage.AD_NET)

  /**
   * Set only by the SDK init callback; until then cache queues its request instead of loading.
   */
  private var initialized = false

  /**
   * Keyed by the resolved placement id, not the caller's id, so cache, hasCache and show must all
   * resolve through getActualPlacementId to find the same entry.
   */
  private val interstitialListeners = mutableMapOf<String, FyberInterstitialListener>()

  private var testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID

  /**
   * Filled by cache before the SDK is ready and replayed from the init callback.
   */
  private var preInitCacheRequests: MutableList<Pair<AdType, String>> = mutableListOf()

  private lateinit var context: Context

  override fun getProviderId(): String = "fyber"

  override fun initWithProviderConfig(
    context: Context,
    adsConfig: AdsConfig,
    realTimeBiddingLogger: RealTimeBiddingLogger,
    regulationConsentReader: RegulationConsentReader,
    sessionService: SessionService
  ) {

    log.debug("initWithProviderConfig", mapOf(
      "type" to LogType.AD_NET,
      "config" to adsConfig.providersConfiguration.fyberConfig
    ))

    this.context = context

    // If fyberConfig is null, testMode stays INVALID and appId stays empty, so the check below
    // throws.
    var appId: String = ""

    adsConfig.providersConfiguration.fyberConfig?.let {
      testMode = it.testMode
      appId = it.appId
    }

    // Any test mode replaces the configured app id with the test one, even when a real one is set.
    if (isTestModeEnabled()) {
      appId = APP_ID_GUARANTEED_FILL
    }

    if (appId.isEmpty()) throw Exception(
      "Fyber Initialization: AppId cannot be null nor empty"
    )

    InneractiveAdManager.initialize(
      context as Activity?,
      appId,
      object : OnFyberMarketplaceInitializedListener {
        override fun onFyberMarketplaceInitialized(status: OnFyberMarketplaceInitializedListener.FyberInitStatus?) {
          log.debug("initialization completed",
            mapOf(
              "type" to LogType.AD_NET,
              "status" to status
            ))
          initialized = true
          // Each queued pair is run through cache again, now taking the initialized branch; the
          // subscriptions are handed to RxUtils rather than to the original caller.
          preInitCacheRequests.map { cache(it.first, it.second).subscribe().apply { RxUtils.addToSubscriptions(this) } }
        }
      }
    )
  }

  /**
   * Left empty, so child-directed treatment is never passed to the SDK.
   */
  override fun setIsApplicationChildDirected(childDirectedTreatment: Boolean) {
  }

  override fun setHasGDPRConsent(status: Boolean) {
    InneractiveAdManager.setGdprConsent(status)
  }

  override fun setUserCantGiveGDPRConsent(status: Boolean) {
    // Only true forces consent off; false leaves the earlier setGdprConsent value in place.
    if (status) InneractiveAdManager.setGdprConsent(false)
  }

  override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> {
    return Single.create { em ->
      log.debug("cache",
        mapOf(
          "type" to LogType.AD_NET,
          "adType" to adType,
          "placementId" to placementId
        ))
      if (!initialized) {
        // Queued requests are replayed once the SDK finishes initializing
        preInitCacheRequests.add(Pair(adType, placementId))
        // Reported as a success carrying a fail result, not an error, so subscribers get a value
        // without an exception.
        em.onSuccess(AdCacheResultProviderFail("fyber provider not yet initialized"))
      } else {
        val placement = getActualPlacementId(placementId, adType)
        when (adType) {
          BANNER -> em.onSuccess(AdCacheResultProviderFail("cache should not be called for Banner type"))
          else -> {
            // This branch emits nothing itself; the emitter goes to the listener. A second cache
            // call for the same placement replaces the earlier listener.
            interstitialListeners[placement] =
              FyberInterstitialListener(context, adType, placement, em)
          }
        }
      }
    }
  }

  override fun hasCache(adType: AdType, placementId: String): Boolean {
    log.debug("hasCache",
      mapOf(
        "type" to LogType.AD_NET,
        "adType" to adType,
        "placementId" to placementId
      ))
    val placement = getActualPlacementId(placementId, adType)
    return when (adType) {
      // Banners load when shown, so they always report as cached.
      BANNER -> true
      else -> interstitialListeners[placement]?.hasCache() ?: false
    }
  }

  override fun show(
    adType: AdType,
    placementId: String,
    location: String
  ): Observable<AdShowEvent> {
    return Observable.create {
      log.debug("show",
        mapOf(
          "type" to LogType.AD_NET,
          "adType" to adType,
          "placementId" to placementId
        ))
      val placement = getActualPlacementId(placementId, adType)
      when (adType) {
        // Banners go through showBanner; asking show for one yields a view error.
        BANNER -> it.onNext(AdShowEvent.viewError())
        else -> {
          val listener = interstitialListeners[placement]
          // A placement never cached has no listener and gets a view error.
          if (listener != null) listener.show(it) else it.onNext(AdShowEvent.viewError())
        }
      }
    }
  }

  override fun showBanner(
    placementId: String,
    location: String,
    container: BannerContainer
  ): Observable<AdShowEvent> {
    return Observable.create {
      log.debug("showBanner", mapOf(
        "type" to LogType.AD_NET,
        "placementId" to placementId
      ))

      val placement = getActualPlacementId(placementId, BANNER)
      (context as Activity).runOnUiThread {
        val banner = FyberBanner(context, placement, it)
        container.addBannerView(banner)
      }
    }
  }

  private fun getActualPlacementId(placementId: String, adType: AdType): String {
    // For example, with a guaranteed-fill test mode and REWARDED_VIDEO, any caller id becomes
    // VIDEO_GUARANTEED_FILL_PLACEMENT.
    return if (isTestModeEnabled()) getTestPlacementFor(adType) else placementId
  }

  private fun isTestModeEnabled(): Boolean {
    return testMode != AdsProviderTestMode.INVALID
  }

  private fun getTestPlacementFor(adType: AdType): String {
    return if (testMode == AdsProviderTestMode.INVALID) {
      NO_FILL_PLACEMENT
    } else if (testMode == AdsProviderTestMode.NO_FILL) {
      NO_FILL_PLACEMENT
    } else if (testMode == AdsProviderTestMode.TIMEOUT) {
      TIMEOUT_PLACEMENT
    } else when (adType) {
      INTERSTITIAL -> INTERSTITIAL_GUARANTEED_FILL_PLACEMENT
      REWARDED_VIDEO -> VIDEO_GUARANTEED_FILL_PLACEMENT
      BANNER -> BANNER_GUARANTEED_FILL_PLACEMENT
    }
  }
}

private const val INTERSTITIAL_GUARANTEED_FILL_PLACEMENT = "254580"

private const val VIDEO_GUARANTEED_FILL_PLACEMENT = "254581"

private const val BANNER_GUARANTEED_FILL_PLACEMENT = "201573"

private const val NO_FILL_PLACEMENT = "X"

private const val TIMEOUT_PLACEMENT = "X"

private const val APP_ID_GUARANTEED_FILL = "110368"
