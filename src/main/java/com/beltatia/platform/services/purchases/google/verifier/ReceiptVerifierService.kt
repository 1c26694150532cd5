/*
 * Retrofit definition of the verify call: a POST of the body to a path under the base address,
 * with the services as a query value and extra headers.
 */
package com.beltatia.platform.services.purchases.google.verifier

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query

interface ReceiptVerifierService {
    @POST("v1/google/receipt/verify")
    suspend fun verify(@Query("services") services: String, @HeaderMap platformHeaders: Map<String, String>,
        @Body body: ReceiptVerifierBody): Response<ReceiptVerifierResponse>
}
