package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.Gson

import io.reactivex.Single

import okhttp3.ResponseBody

class HTTPConfigurationClient(
    private val configurationApi: ConfigurationAPI
) : ConfigurationClient {

    private val gson = Gson()

    /**
     * onErrorReturn turns any failure, including one from the emitter, into NetworkError, so this
     * Single never signals an error.
     */
    override fun getConfiguration(
        queryOptions: Map<String, String>
    ): Single<ConfigurationResponseWrapper> =
        configurationApi.getAdsConfiguration(queryOptions)
            .flatMap { Single.create(ConfigurationResponseEmitter(this, it)) }
            .onErrorReturn { throwable ->
                ConfigurationResponseWrapper.NetworkError(throwable)
            }

    /**
     * Reads the error body as JSON; the body can be read only once. An empty or non-JSON body (an
     * HTML error page) gives an error with no message, so the status code is kept.
     */
    internal fun toError(responseBody: ResponseBody?): ConfigurationResponseError {
        return runCatching {
            gson.fromJson<ConfigurationResponseError>(
                responseBody?.string(),
                ConfigurationResponseError::class.java
            )
        }.getOrNull() ?: ConfigurationResponseError(null)
    }
}
