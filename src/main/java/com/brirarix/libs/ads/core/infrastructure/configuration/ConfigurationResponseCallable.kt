/*
 * Turns one wrapped configuration response into a domain result, using the handler's service and
 * stopwatch for side effects. A success is converted, stored in the service's config repository,
 * logged, timed and announced on the event bus. An HTTP or network failure is logged, timed as a
 * failed request and returned as a GetAdsConfigurationResponseFail value rather than as an error
 * signal.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponse
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseFail
import com.brirarix.libs.ads.core.infrastructure.log.LogType

import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

internal class ConfigurationResponseCallable(
  private val handler: ConfigurationResponseHandler,
  private val response: ConfigurationResponseWrapper
) : Callable<GetAdsConfigurationResponse> {

  override fun call(): GetAdsConfigurationResponse {
    return when (response) {
      is ConfigurationResponseWrapper.Success -> {
        val configurationResponse = handler.service.createAdsConfigurationResponseSuccess(
          response.success
        )
        // Stored before the events go out, so the repository already holds this config when
        // isLatest runs its check after the fetch.
        handler.service.adsConfigRepo.save(configurationResponse.adsConfig)
        handler.service.log.debug(
          "cads response", mapOf(
            "type" to LogType.CADS,
            "response" to handler.service.gson.toJson(response.success)
          )
        )
        // Stopping the handler's stopwatch here gives the time elapsed since getAdsConfiguration
        // started it.
        handler.service.trackCadsLatencySuccessEvent(
          handler.stopwatch.stop().elapsed(TimeUnit.MILLISECONDS)
        )
        handler.service.sendCadsConfigReceivedEvent(configurationResponse.adsConfig)
        configurationResponse
      }
      is ConfigurationResponseWrapper.HTTPError -> {
        // A Throwable is built from the error message so that the log, the failed-latency event
        // and the returned result all share one Throwable.
        val t = Throwable(response.error.message)
        handler.service.log.error(
          "cads get config error", mapOf(
            "type" to LogType.CADS,
            "error" to response.error,
            "httpCode" to response.code
          ), t
        )
        handler.service.trackCadsLatencyFailedEvent(
          handler.stopwatch.stop().elapsed(TimeUnit.MILLISECONDS),
          t
        )
        GetAdsConfigurationResponseFail(t)
      }
      is ConfigurationResponseWrapper.NetworkError -> {
        handler.service.log.error(
          "cads get config error with network error", mapOf(
            "type" to LogType.CADS,
            "error" to response.error
          ), response.error
        )
        handler.service.trackCadsLatencyFailedEvent(
          handler.stopwatch.stop().elapsed(TimeUnit.MILLISECONDS),
          response.error
        )
        GetAdsConfigurationResponseFail(response.error)
      }
    }
  }

}
