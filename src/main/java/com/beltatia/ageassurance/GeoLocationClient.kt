package com.beltatia.ageassurance

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the geo-IP service (`battletanks.geolocation.url`) where the device is; the last answer
 * is cached.
 */
class GeoLocationClient : IGeoLocationClient {
    @Volatile
    override var cachedGeoLocation: GeoLocationResponse? = null
        private set

    override suspend fun fetchGeoLocation(): GeoLocationResponse = withContext(Dispatchers.IO) {
        val url = System.getProperty("battletanks.geolocation.url", "https://geolocation.example/v1/geolocation")
        val json = try {
            getJson(url)
        } catch (e: Exception) {
            throw GeoLocationException("Geo-location request failed: ${e.message}", e)
        }
        val countryCode = json.string("countryCode") ?: throw GeoLocationException("Geo-location answer has no countryCode")
        GeoLocationResponse(
            countryCode = countryCode,
            countryName = json.string("countryName"),
            regionCode = json.string("regionCode"),
            regionName = json.string("regionName"),
            cityName = json.string("cityName"),
            timeZone = json.string("timeZone"),
            ipAddress = json.string("ipAddress"),
            timestampMilliseconds = json.get("timestampMilliseconds")?.asLong ?: System.currentTimeMillis(),
        ).also { cachedGeoLocation = it }
    }
}
