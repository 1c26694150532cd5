/*
 * Adapts a ProviderService to the WaterfallDefinition interface for a non-bidding entry. Each
 * operation forwards to the service with this entry's placement id, and all but showBanner also
 * pass its ad type. Only cache applies a scheduler here.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.ProviderService

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class ClassicWaterfallDefinition(
        override val providerId: String,
        override val adType: AdType,
        override val placementId: String,
        private val providerService: ProviderService,
        private val timeoutInMillis: Int
) : WaterfallDefinition {
    /**
     * Exposes the constructor's timeoutInMillis under the interface's property name.
     */
    override val timeoutInMilliseconds
        get() = this.timeoutInMillis

    override val isRealTimeBidding: Boolean = false

    /**
     * subscribeOn moves the subscription to the cache request onto the Android main thread,
     * whatever thread the caller subscribes from.
     */
    override fun cache(): Single<AdCacheResult> =
            providerService.cache(adType, placementId).subscribeOn(AndroidSchedulers.mainThread())

    override fun hasCache(): Boolean =
            providerService.hasCache(adType, placementId)

    override fun show(location: String): Observable<AdShowEvent> =
            providerService.show(adType, placementId, location)

    /**
     * The service gets no ad type here, only the placement, location and container.
     */
    override fun showBanner(location: String, bannerContainer: BannerContainer): Observable<AdShowEvent> =
            providerService.showBanner(placementId, location, bannerContainer)

}
