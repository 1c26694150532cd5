/*
 * Flattens a full-screen ad's revenue, network, readiness, ad unit id and eCPM multiplier into
 * strings for analytics.
 */
package adsmanager.core.analytics

import adsmanager.core.mediation.IWildFullScreenAd

data class AnalyticsSummedAd(
    val revenue: String,
    val adNetworkName: String,
    val isReady: String,
    val adUnitId: String,
    val ecpmMultiplier: String = "1.0"
) {
    /**
     * Missing adInfo gives revenue 0.0 and the text null, not a Kotlin null.
     */
    constructor(ad: IWildFullScreenAd, ecpmMultiplier: Double = 1.0) : this(
        ad.adInfo?.revenue?.toString() ?: "0.0",
        ad.adInfo?.adNetworkName ?: "null",
        ad.isReady().toString(),
        ad.adUnitConfig.adUnitId,
        ecpmMultiplier.toString()
    )
}
