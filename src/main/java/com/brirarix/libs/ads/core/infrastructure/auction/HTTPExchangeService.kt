/*
 * Implements ExchangeService by forwarding each domain request to ExchangeClient and wrapping the
 * returned stream with IO-scheduler threading and logging. requestBid turns the client's HTTP
 * response into a bid result: a usable body goes through createBidResponse, and any other response
 * becomes an error result named after a BidError picked from the status code. The two notify
 * methods pass the client's Completable through unchanged. They log when the caller subscribes,
 * then log either completion or failure, keyed by impressionId.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.auctions.BidRequest
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection

class HTTPExchangeService(
        private val exchangeClient: ExchangeClient
): ExchangeService {
    /**
     * Used only to serialize the auction body for the debug log, not to build the request itself.
     */
    private val gson = Gson()
    private val logger = Logger(this, LoggingPackage.EXCHANGE)

    override fun requestBid(bidRequest: BidRequest): Single<GetBidResponse> {
        // A null trackingId is sent as an empty string. toExchangeAuctionBody is called here and
        // again in the subscribe log, so the body is built twice per request.
        return exchangeClient.requestBid(
                adType = bidRequest.auction.adType,
                exchangeTrackingId = bidRequest.trackingId.orEmpty(),
                exchangeAuctionBody = bidRequest.auction.toExchangeAuctionBody()
        ).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMap { response ->
                    // Turns the exchange answer into a bid or a bid error
                    val body = response.body()
                    // Both conditions are needed. A status that counts as successful but carries
                    // no body, such as a 204, takes the else branch and becomes NoBid.
                    val result: GetBidResponse = if (response.isSuccessful && body != null) {
                        GetBidResponseWithBidAvailable(createBidResponse(bidRequest.auction.adType, body))
                    } else {
                        // HTTP failures are emitted as a normal GetBidResponseError value, not as
                        // an onError signal. The doOnError below only sees failures raised by the
                        // client call or by this flatMap.
                        GetBidResponseError(
                                error = Throwable(when (response.code()) {
                                    HttpURLConnection.HTTP_NO_CONTENT -> BidError.NoBid
                                    HttpURLConnection.HTTP_BAD_REQUEST -> BidError.BadRequest
                                    HttpURLConnection.HTTP_UNAUTHORIZED -> BidError.Unauthorized
                                    HttpURLConnection.HTTP_FORBIDDEN -> BidError.Forbidden
                                    else -> BidError.Other
                                }.name)
                        )
                    }
                    // Wrapping an already computed value in Single.just makes this flatMap act as
                    // a plain map.
                    Single.just(result)
                }
                .doOnSubscribe {
                    // Runs when the caller subscribes, before any response exists, so it logs the
                    // outgoing body rather than the outcome.
                    logger.debug(
                            "Bid Request",
                            mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "trackingId" to bidRequest.trackingId,
                                    "request" to gson.toJson(bidRequest.auction.toExchangeAuctionBody())
                            )
                    )
                }
                .doOnError { e ->
                    logger.error(
                            "Error on Request Bid",
                            mapOf("errorMessage" to e.localizedMessage ),
                            e
                    )
                }
    }

    /**
     * On subscription, logs the send, then logs either completion or the error for this
     * impressionId. The error is still passed on to the caller.
     */
    override fun notifyImpression(notificationRequest: NotificationRequest): Completable {
        return exchangeClient.notifyImpression(
                auctionId = notificationRequest.auctionId,
                exchangeNotifyBody = notificationRequest.toExchangeNotificationBody()
        ).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .doOnComplete {
                    logger.debug(
                            "Impression notified to exchange",
                            mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "impressionId" to notificationRequest.impressionId
                            )
                    )

                }
                .doOnError { e ->
                    logger.error(
                            "Error trying to notify impression to exchange",
                            mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "impressionId" to notificationRequest.impressionId
                            ),
                            e
                    )

                }
                .doOnSubscribe {
                    logger.debug(
                            "Sending Impression notification to exchange",
                            mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "impressionId" to notificationRequest.impressionId
                            )
                    )

                }
    }

    /**
     * Same flow and logging as notifyImpression, but it goes through the client's won-on-waterfall
     * call.
     */
    override fun notifyWonOnTheWaterfall(notificationRequest: NotificationRequest): Completable {
        return exchangeClient.notifyWonOnTheWaterfall(
                auctionId = notificationRequest.auctionId,
                exchangeNotifyBody = notificationRequest.toExchangeNotificationBody()
        ).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .doOnComplete {
                    logger.debug(
                            "Won On Waterfall notified to exchange",
                            mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "impressionId" to notificationRequest.impressionId
                            )
                    )

                }
                .doOnError { e ->
                    logger.error(
                            "Error trying to notify Won On Waterfall to exchange",
                            mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "impressionId" to notificationRequest.impressionId
                            ),
                            e
                    )

                }
                .doOnSubscribe {
                    logger.debug(
                            "Sending Won On Waterfall notification to exchange",
                            mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "impressionId" to notificationRequest.impressionId
                            )
                    )

                }
    }


}
