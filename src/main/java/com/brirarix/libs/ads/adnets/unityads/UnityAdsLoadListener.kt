/*
 * Turns the Unity Ads load callback into the single result that the cache flow waits on. Each
 * callback logs the ad type and placement at debug level, then completes the emitter.
 */
package com.brirarix.libs.ads.adnets.unityads

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds

import io.reactivex.SingleEmitter

/**
 * Answers a bid's cache with the outcome of loading its ad markup.
 */
class UnityAdsLoadListener(
    private val log: Logger,
    private val adType: AdType,
    private val emitter: SingleEmitter<AdCacheResult>
) : IUnityAdsLoadListener {

    override fun onUnityAdsAdLoaded(placementId: String) {
        log.debug("onUnityAdsAdLoaded", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
        emitter.onSuccess(AdCacheResultSuccess())
    }

    override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
        log.debug("onUnityAdsFailedToLoad", mapOf("type" to LogType.AD_NET, "adType" to adType, "error" to error, "message" to message))
        // A failed load also goes out through onSuccess, not onError, so the caller gets a fail
        // result and not an exception. The reason is the error's string form and the message
        // joined by one space.
        emitter.onSuccess(AdCacheResultProviderFail("$error $message"))
    }
}
