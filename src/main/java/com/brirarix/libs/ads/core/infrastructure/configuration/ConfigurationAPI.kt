/*
 * Retrofit endpoint for the latest ads configuration. Each map entry becomes a query parameter,
 * and the Response wrapper exposes status and body.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import io.reactivex.Single

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface ConfigurationAPI {

    @GET("/ads/configurations/latest")
    fun getAdsConfiguration(
            @QueryMap options: Map<String, String>
    ): Single<Response<ConfigurationResponse>>

}
