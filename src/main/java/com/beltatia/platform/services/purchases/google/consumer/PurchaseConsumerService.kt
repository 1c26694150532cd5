package com.beltatia.platform.services.purchases.google.consumer

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * Interface for the purchase consumer service, used to send purchase consumption requests to the server.
 */
interface PurchaseConsumerService {

    /**
     * Query and header maps are sent as given; the response body is parsed into the same type as
     * the request body.
     */
    @POST("v1/google/purchase/consume")
    suspend fun consumePurchase(@QueryMap headers: Map<String, String>, @HeaderMap platformHeaders: Map<String, String>,
        @Body consumePurchaseRequest: PurchaseConsumerRequestBody): Response<PurchaseConsumerRequestBody>
}
