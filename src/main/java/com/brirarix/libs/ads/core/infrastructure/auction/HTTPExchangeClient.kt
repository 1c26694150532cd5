/*
 * Sends bid requests, impression notifications and waterfall-win notifications through an
 * ExchangeAPI, and returns the replies as Rx streams. Bid replies pass through RequestBidMapper,
 * which receives this client, and errors pass through RequestBidErrorMapper. Each notification
 * call logs a failure and then re-emits the same error.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody

/**
 * HTTP client for Exchange Endpoints
 */
class HTTPExchangeClient(
    private val exchangeAPI: ExchangeAPI
): ExchangeClient {

    /**
     * Shared by toError, which parses error bodies with it.
     */
    private val gson = Gson()
    private val logger = Logger(this, LoggingPackage.EXCHANGE)

    override fun requestBid(
        adType: AdType,
        trackingId: String,
        body: ExchangeAuctionBody
    ): Single<ExchangeResponseWrapper> {
        // A failed bid request is not re-thrown, because onErrorReturn turns it into an
        // ExchangeResponseWrapper, so subscribers get a value on both paths.
        return exchangeAPI.merge(
            auctionTrackingId = trackingId,
            request = body
        )
            .flatMap(RequestBidMapper(exchangeClient = this)) // Convert Response Body to ExchangeResponse
            .onErrorReturn(RequestBidErrorMapper)  // Map error codes
    }

    override fun notifyImpression(
        auctionId: String,
        body: ExchangeNotificationBody
    ): Completable {
        return exchangeAPI.impression(
            auctionId = auctionId,
            request = body
        )
            .onErrorResumeNext {
                logger.error(
                    "Could not sent Impression notification to Exchange",
                    mapOf("errorMessage" to it.localizedMessage),
                    it
                )

                // Re-emitting the error after logging lets the caller still see the failure.
                Completable.error(it)
            }
    }

    override fun notifyWonOnTheWaterfall(
        auctionId: String,
        body: ExchangeNotificationBody
    ): Completable {
        return exchangeAPI.wonOnWaterfall(
            auctionId = auctionId,
            request = body
        )
            .onErrorResumeNext {
                logger.error(
                    "Could not sent Won On Waterfall notification to Exchange",
                    mapOf("errorMessage" to it.localizedMessage),
                    it
                )

                Completable.error(it)
            }
    }

    internal fun ResponseBody?.toError(): ExchangeResponseError {
        // Reads the whole body as text through string() and parses it as an ExchangeResponseError.
        return gson.fromJson(this?.string(), ExchangeResponseError::class.java)
    }
}
