/*
 * Declares a group of single-method callback contracts that receive ad event data as primitives,
 * Strings and String arrays, with no nullable types. One contract returns a Boolean; every other
 * one returns nothing. Several contracts share parameter types but not parameter order, so each
 * implementation must match arguments by position for its own method rather than assume a common
 * layout.
 */
package com.beltatia.platform_unity.wildlife_ads

/**
 * The outer interface declares no methods of its own, so implementing it requires nothing; it only
 * groups the nested interfaces.
 */
interface IAdsDelegateCallbacks {

    interface EvaluateDisplayAttemptCallback {
        /**
         * This is the only callback in the group that returns a result, and the Boolean comes from
         * the implementer; every other callback returns Unit.
         */
        fun evaluateDisplayAttempt(adType: Int, adId: String): Boolean
    }

    interface AdCachedCallback {
        /**
         * Here adValue comes second and revenue sixth, the reverse of their order in
         * onAdImpression. Mediation data arrives as two separate String arrays rather than a map,
         * so any pairing between keys and values is left to the implementer.
         */
        fun onAdCached(
            adType: Int,
            adValue: Double,
            adUnitId: String,
            precision_type: Int,
            revenue: Double,
            network_name: String,
            source_unit_id: String,
            adNetworkMediationKeys: Array<String>,
            adNetworkMediationValues: Array<String>,
            width: Int,
            height: Int,
            extra: String
        )
    }

    interface AdClosedCallback {
        /**
         * This has the same nine-parameter shape as onAdDisplayed, onAdClicked and onAdRewarded,
         * except that the second Double is named adValue rather than revenue.
         */
        fun onAdClosed(
            adType: Int,
            adValue: Double,
            adUnitId: String,
            precision_type: Int,
            placement_name: String,
            network_name: String,
            source_unit_id: String,
            extra1: String,
            extra2: String
        )
    }

    interface AdImpressionCallback {
        /**
         * These thirteen parameters are also the first thirteen of onBannerAdShown and
         * onBannerAdResized, which append twelve position and size values.
         */
        fun onAdImpression(
            adType: Int,
            revenue: Double,
            adUnitId: String,
            precision_type: Int,
            adValue: Double,
            network_name: String,
            source_unit_id: String,
            adNetworkMediationKeys: Array<String>,
            adNetworkMediationValues: Array<String>,
            bannerWidth: Int,
            bannerHeight: Int,
            bannerPosition: String,
            extra: String
        )
    }

    interface BannerAdShownCallback {
        /**
         * Coordinates arrive both as Doubles (x_float, y_float) and as Ints (x_int, y_int). The
         * placement and root positions are Doubles while their sizes are Ints.
         */
        fun onBannerAdShown(
            adType: Int,
            revenue: Double,
            adUnitId: String,
            precision_type: Int,
            adValue: Double,
            network_name: String,
            source_unit_id: String,
            adNetworkMediationKeys: Array<String>,
            adNetworkMediationValues: Array<String>,
            bannerWidth: Int,
            bannerHeight: Int,
            bannerPosition: String,
            extra: String,
            x_float: Double,
            y_float: Double,
            x_int: Int,
            y_int: Int,
            placementPositionX: Double,
            placementPositionY: Double,
            placementWidth: Int,
            placementHeight: Int,
            rootPositionX: Double,
            rootPositionY: Double,
            rootWith: Int,
            rootHeight: Int
        )
    }

    interface BannerAdResizedCallback {
        /**
         * The parameter list is identical to onBannerAdShown's, in the same order.
         */
        fun onBannerAdResized(
            adType: Int,
            revenue: Double,
            adUnitId: String,
            precision_type: Int,
            adValue: Double,
            network_name: String,
            source_unit_id: String,
            adNetworkMediationKeys: Array<String>,
            adNetworkMediationValues: Array<String>,
            bannerWidth: Int,
            bannerHeight: Int,
            bannerPosition: String,
            extra: String,
            x_float: Double,
            y_float: Double,
            x_int: Int,
            y_int: Int,
            placementPositionX: Double,
            placementPositionY: Double,
            placementWidth: Int,
            placementHeight: Int,
            rootPositionX: Double,
            rootPositionY: Double,
            rootWith: Int,
            rootHeight: Int
        )
    }

    interface AdDisplayedCallback {
        /**
         * Revenue sits where onAdClosed has adValue; both are Doubles, so passing one in place of
         * the other still compiles.
         */
        fun onAdDisplayed(
            adType: Int,
            revenue: Double,
            adUnitId: String,
            precision_type: Int,
            placement_name: String,
            network_name: String,
            source_unit_id: String,
            extra1: String,
            extra2: String
        )
    }

    interface AdDisplayFailedCallback {
        /**
         * The order differs from the other callbacks: adUnitId is second, an Int errorCode is
         * third, and precision_type follows placement_name. The network's own error code arrives
         * as a String, separate from errorCode.
         */
        fun onAdDisplayFailed(
            adType: Int,
            adUnitId: String,
            errorCode: Int,
            revenue: Double,
            placement_name: String,
            precision_type: Int,
            network_name: String,
            source_unit_id: String,
            network_error_code: String,
            network_error_message: String,
            extra: String
        )
    }

    interface AdClickedCallback {
        fun onAdClicked(
            adType: Int,
            revenue: Double,
            adUnitId: String,
            precision_type: Int,
            placement_name: String,
            network_name: String,
            source_unit_id: String,
            extra1: String,
            extra2: String
        )
    }

    interface AdRewardedCallback {
        /**
         * This callback names the unit ad_unit_id where the others use adUnitId, which matters
         * only to callers that pass named arguments.
         */
        fun onAdRewarded(
            adType: Int,
            revenue: Double,
            ad_unit_id: String,
            precision_type: Int,
            placement_name: String,
            network_name: String,
            source_unit_id: String,
            extra1: String,
            extra2: String
        )
    }
}
