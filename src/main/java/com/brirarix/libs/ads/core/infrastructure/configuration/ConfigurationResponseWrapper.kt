/*
 * The result of one configuration fetch, in one of three cases: a parsed body, an HTTP status with
 * its error, or a transport failure.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

sealed class ConfigurationResponseWrapper {

    data class Success(val success: ConfigurationResponse) :
            ConfigurationResponseWrapper()

    data class HTTPError(val code: Int, val error: ConfigurationResponseError) : ConfigurationResponseWrapper()

    data class NetworkError(val error: Throwable) : ConfigurationResponseWrapper()
}
