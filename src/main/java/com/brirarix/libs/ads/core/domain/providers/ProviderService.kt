/*
 * Sets the contract each ad provider implements. It is set up with configuration, bidding logger,
 * consent reader and session service, then caches ads per type and placement and shows full-screen
 * or banner ads as streams of AdShowEvent. Regulation flags go through three setters, and
 * setRegulationStatus routes a Regulation value to the matching one.
 */
package com.brirarix.libs.ads.core.domain.providers

import android.content.Context
import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.regulations.Regulation
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import io.reactivex.Observable
import io.reactivex.Single

interface ProviderService {
  fun getProviderId(): String

  /**
   * The returned Observable carries the events of this one display attempt, such as start, click
   * and close.
   */
  fun show(
    adType: AdType,
    placementId: String,
    location: String
  ): Observable<AdShowEvent>

  /**
   * Emits a single AdCacheResult for the requested type and placement.
   */
  fun cache(
    adType: AdType,
    placementId: String
  ): Single<AdCacheResult>

  fun initWithProviderConfig(
    context: Context,
    adsConfig: AdsConfig,
    realTimeBiddingLogger: RealTimeBiddingLogger,
    regulationConsentReader: RegulationConsentReader,
    sessionService: SessionService,
  )

  /**
   * Answers synchronously, without going through a reactive stream.
   */
  fun hasCache(adType: AdType, placementId: String): Boolean

  fun showBanner(
    placementId: String,
    location: String,
    container: BannerContainer
  ): Observable<AdShowEvent>

  //region Regulations
  fun setIsApplicationChildDirected(childDirectedTreatment: Boolean)

  fun setUserCantGiveGDPRConsent(status: Boolean)

  fun setHasGDPRConsent(status: Boolean)

  /**
   * The default body maps each Regulation to its setter; for example hasGDPRConsent with true
   * calls setHasGDPRConsent(true), so implementers need only the three setters.
   */
  fun setRegulationStatus(regulation: Regulation, status: Boolean) {
    when (regulation) {
      Regulation.isApplicationChildDirected -> setIsApplicationChildDirected(status)
      Regulation.hasGDPRConsent -> setHasGDPRConsent(status)
      Regulation.isUserCantGiveGDPRConsent -> setUserCantGiveGDPRConsent(status)
    }
  }
  //endregion
}
