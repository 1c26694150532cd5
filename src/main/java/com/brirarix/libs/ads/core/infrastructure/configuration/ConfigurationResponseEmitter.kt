/*
 * Converts a finished Retrofit configuration response into one wrapped result: either a success
 * carrying the body, or an HTTP error built from the status code and the client's parsed error
 * body.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import retrofit2.Response

internal class ConfigurationResponseEmitter(
    private val client: HTTPConfigurationClient,
    private val response: Response<ConfigurationResponse>
) : SingleOnSubscribe<ConfigurationResponseWrapper> {

    override fun subscribe(emitter: SingleEmitter<ConfigurationResponseWrapper>) {
        if (response.isSuccessful) {
            val body = response.body()
            // A successful status with a null body is also reported as an HTTPError, so a Success
            // always holds a body.
            if (body != null) {
                emitter.onSuccess(ConfigurationResponseWrapper.Success(body))
            } else {
                emitter.onSuccess(
                    ConfigurationResponseWrapper.HTTPError(response.code(), client.toError(response.errorBody()))
                )
            }
        } else {
            emitter.onSuccess(
                ConfigurationResponseWrapper.HTTPError(response.code(), client.toError(response.errorBody()))
            )
        }
    }
}
