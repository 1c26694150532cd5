/*
 * Declares what a placement manager offers callers: config and metadata input, show checks that
 * may yield an AdError, impression and close bookkeeping, state queries and a daily-reset
 * countdown.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.WildAdsConfig
import androidx.lifecycle.LifecycleOwner

internal interface IPlacementManager : IConfigObserver {
    fun getAdsConfig(): WildAdsConfig?

    fun setMetadata(metadata: IWildAdsMetadata)

    fun canShowPlacement(placementId: String, adType: AdType): AdError?
    fun canShowBanner(placementId: String): AdError?

    fun incrementImpressionCount(placementId: String)

    fun adClosed(placementId: String, adType: AdType)

    fun getPlacementState(placementId: String, adType: AdType): PlacementState?

    fun getAllPlacementStates(): List<PlacementState>?

    fun secondsToResetDailyImpressionCount(): Int

    /**
     * These take a LifecycleOwner, the same shape as androidx lifecycle callbacks.
     */
    fun onStart(owner: LifecycleOwner)
    fun onStop(owner: LifecycleOwner)
}
