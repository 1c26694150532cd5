/*
 * Immutable coordinates and place names that ExchangeDeviceBody nests as its geolocation.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

data class ExchangeGeoLocationBody(
    val latitude: Double,
    val longitude: Double,
    val country: String,
    val region: String,
    val city: String
)
