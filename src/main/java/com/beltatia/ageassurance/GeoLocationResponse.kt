package com.beltatia.ageassurance

/** The geo-IP answer for the device's address. */
data class GeoLocationResponse(
    val countryCode: String,
    val countryName: String?,
    val regionCode: String?,
    val regionName: String?,
    val cityName: String?,
    val timeZone: String?,
    val ipAddress: String?,
    val timestampMilliseconds: Long,
)
