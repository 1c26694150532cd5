package com.beltatia.platform_unity.wildlife_ads

/**
 * Per-call callbacks of the show methods, implemented on the Unity side. Each carries the
 * placement, mediation, revenue, ad type, opportunity id, strategy and the three serialized
 * ad-info lists (cached interstitials, cached rewarded, displayed).
 */
interface IAdCallbacks {

    interface AdInfoCallback {
        fun onCallback(
            placementId: String,
            mediationId: Int,
            revenue: Double,
            adType: Int,
            opportunityId: String,
            strategy: String,
            cachedInterstitial: String,
            cachedRewarded: String,
            displayed: String,
        )
    }

    interface DisplayedCallback {
        fun onSuccess(
            placementId: String,
            mediationId: Int,
            revenue: Double,
            adType: Int,
            opportunityId: String,
            strategy: String,
            cachedInterstitial: String,
            cachedRewarded: String,
            displayed: String,
        )

        fun onError(
            placementId: String,
            mediationId: Int,
            revenue: Double,
            adType: Int,
            opportunityId: String,
            strategy: String,
            cachedInterstitial: String,
            cachedRewarded: String,
            displayed: String,
            errorCode: Int,
            errorMessage: String,
        )
    }
}
