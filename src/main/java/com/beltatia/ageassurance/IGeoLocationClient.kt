package com.beltatia.ageassurance

/**
 * Protocol defining the contract for fetching the user's geolocation.
 */
interface IGeoLocationClient {
  /**
   * Null means no response is cached; fetchGeoLocation suspends, so call it from a coroutine.
   */
  val cachedGeoLocation: GeoLocationResponse?
  suspend fun fetchGeoLocation(): GeoLocationResponse
}
