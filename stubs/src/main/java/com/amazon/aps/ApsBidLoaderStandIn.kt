/*
 * Stand-in for the Amazon APS module (the APS SDK is served by no registry): the IApsBidLoader the
 * ads SDK finds through ServiceLoader. Every bid request is answered, off the caller's thread, with
 * a plain placeholder bid for the requested slot.
 */
package com.amazon.aps

import adsmanager.core.api.AdType
import adsmanager.core.configuration.ApsConfig
import adsmanager.core.mediation.aps.ApsBid
import adsmanager.core.mediation.aps.ApsBidRequest
import adsmanager.core.mediation.aps.ApsFormat
import adsmanager.core.mediation.aps.IApsBidLoader
import android.content.Context
import java.util.concurrent.Executors

internal class ApsBidLoaderStandIn : IApsBidLoader {
    private val worker = Executors.newSingleThreadExecutor()

    override fun initialize(context: Context, config: ApsConfig) {
        println("APS stand-in: initialized app_key_present=${config.appKey.isNotBlank()} test_mode=${config.testMode}")
    }

    override fun loadBid(request: ApsBidRequest, callback: (ApsBid?) -> Unit) {
        val format = when (request.adType) {
            AdType.BANNER -> if (request.width >= 728) ApsFormat.LEADERBOARD else ApsFormat.BANNER
            AdType.INTERSTITIAL -> if (request.isVideo) ApsFormat.INSTREAM_VIDEO else ApsFormat.INTERSTITIAL
            AdType.REWARDED -> ApsFormat.REWARDED_VIDEO
        }
        worker.execute {
            callback(ApsBid(slotUuid = request.slotUuid, format = format, isSuccess = true, response = "placeholder-bid:${request.slotUuid}"))
        }
    }
}
