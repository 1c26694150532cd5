/*
 * Defines the HTTP calls to the bid exchange and turns their outcome into an
 * ExchangeResponseWrapper. The merge call returns the raw Retrofit response. RequestBidMapper
 * wraps its code and body and, for a non-2xx reply, tries to parse the error body.
 * RequestBidErrorMapper turns any failure without a response into a wrapper with code 0. The rest
 * are Gson-mapped bodies and result types for bid lookups.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.BidResponse
import com.google.gson.annotations.SerializedName

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface ExchangeAPI {
    @POST("/auctions/{trackingId}/merge")
    fun merge(@Path("trackingId") auctionTrackingId: String, @Body request: ExchangeAuctionBody): Single<Response<ExchangeAuctionResponse>>

    @POST("/auctions/{auctionId}/impression")
    fun impression(@Path("auctionId") auctionId: String, @Body request: ExchangeNotificationBody): Completable

    @POST("/auctions/{auctionId}/won-on-waterfall")
    fun wonOnWaterfall(@Path("auctionId") auctionId: String, @Body request: ExchangeNotificationBody): Completable
}

interface ExchangeClient {
    fun requestBid(adType: AdType, exchangeTrackingId: String, exchangeAuctionBody: ExchangeAuctionBody): Single<ExchangeResponseWrapper>
    fun notifyImpression(auctionId: String, exchangeNotifyBody: ExchangeNotificationBody): Completable
    fun notifyWonOnTheWaterfall(auctionId: String, exchangeNotifyBody: ExchangeNotificationBody): Completable
}

/**
 * The exchange's answer to a bid request: its HTTP code, and the auction when there was a bid. A
 * request that never got an answer has code 0.
 */
class ExchangeResponseWrapper(
    private val code: Int,
    private val body: ExchangeAuctionResponse?,
    val error: ExchangeResponseError? = null
) {
    /**
     * Looks only at the code, so a 2xx reply can still have a null body.
     */
    val isSuccessful: Boolean get() = code in 200..299

    fun body(): ExchangeAuctionResponse? = body

    fun code(): Int = code
}

class RequestBidMapper(private val exchangeClient: HTTPExchangeClient) :
    Function<Response<ExchangeAuctionResponse>, SingleSource<ExchangeResponseWrapper>> {
    override fun apply(response: Response<ExchangeAuctionResponse>): SingleSource<ExchangeResponseWrapper> =
        Single.fromCallable {
            // The error body is read only for non-2xx replies. runCatching turns a parse failure
            // into a null error instead of a failed Single, using the client's toError extension
            // that with brings into scope.
            val error = if (response.isSuccessful) null else with(exchangeClient) { runCatching { response.errorBody().toError() }.getOrNull() }
            ExchangeResponseWrapper(response.code(), response.body(), error)
        }
}

object RequestBidErrorMapper : Function<Throwable, ExchangeResponseWrapper> {
    /**
     * The Throwable is dropped, so every upstream failure looks the same: code 0, no body and no
     * error.
     */
    override fun apply(error: Throwable) = ExchangeResponseWrapper(0, null)
}

data class ExchangeResponseError(@SerializedName("message") val message: String?)

data class ExchangeAuctionResponse(
    @SerializedName("waterfall_merge_position") val waterfallMergePosition: Int,
    @SerializedName("real_time_bidding") val realTimeBidding: ExchangeRealTimeBiddingResponse
)

data class ExchangeRealTimeBiddingResponse(
    @SerializedName("id") val id: String,
    @SerializedName("winning_bid") val winningBid: ExchangeWinningBidResponse
)

data class ExchangePayloadResponse(
    @SerializedName("type") val type: String,
    @SerializedName("content") val content: String
)

data class ExchangeExtraInfo(@SerializedName("user_type") val userType: Int)

class MergeResponse(val mergePosition: Int, val bidResponse: MergeResponseBid)

class MergeResponsePayload(val type: String, val content: String)

sealed class GetBidResponse

data class GetBidResponseWithBidAvailable(val bidResponse: BidResponse) : GetBidResponse()

data class GetBidResponseWithNoBidAvailable(val auctionId: String) : GetBidResponse()

data class GetBidResponseError(val error: Throwable) : GetBidResponse()

enum class BidError { NoBid, BadRequest, Unauthorized, Forbidden, Other }
