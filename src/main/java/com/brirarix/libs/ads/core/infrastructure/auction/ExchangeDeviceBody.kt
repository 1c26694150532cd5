/*
 * Immutable device description for exchange auction requests, carrying hardware, screen, locale,
 * network and advertiser-id fields plus a nested geolocation.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
data class ExchangeDeviceBody(
    val userAgent: String,
    val geoLocation: ExchangeGeoLocationBody,
    val ipv4: String,
    val deviceType: String,
    val make: String,
    val model: String,
    val os: String,
    val osVersion: String,
    val hardwareVersion: String,
    val screenWidthPixels: Long,
    val screenHeightPixels: Long,
    val language: String,
    val region: String,
    val carrier: String,
    val connectionType: Int,
    val idForAdvertiser: String
)
