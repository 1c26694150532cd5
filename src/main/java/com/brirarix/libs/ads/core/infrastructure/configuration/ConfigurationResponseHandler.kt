/*
 * Serves as the flatMap step of the service's configuration request: each wrapped response becomes
 * a Single that runs ConfigurationResponseCallable on subscription, sharing this handler's service
 * and stopwatch.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponse
import com.brirarix.libs.ads.core.infrastructure.device.time.Stopwatch

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

internal class ConfigurationResponseHandler(
  val service: HTTPConfigurationService,
  val stopwatch: Stopwatch
) : Function<ConfigurationResponseWrapper, SingleSource<out GetAdsConfigurationResponse>> {
  override fun apply(response: ConfigurationResponseWrapper): SingleSource<out GetAdsConfigurationResponse> {
    return Single.fromCallable(ConfigurationResponseCallable(this, response))
  }

}
