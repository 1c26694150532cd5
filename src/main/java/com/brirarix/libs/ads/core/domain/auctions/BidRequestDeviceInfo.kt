/*
 * Describes the device a bid request comes from, covering its identity, operating system, screen,
 * network and location, plus the advertising identifier.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.Orientation
import com.brirarix.libs.ads.core.infrastructure.device.DeviceConnectionType
import com.brirarix.libs.ads.core.infrastructure.device.DeviceType

/**
 * All sixteen fields are non-null, so each must be given a value when the object is built.
 */
data class BidRequestDeviceInfo(

        val userAgent: String,
        val geoLocationInfo: GeoLocation,
        val ipv4: String,
        val deviceType: DeviceType,
        val make: String,
        val model: String,
        val os: Platform,
        val osVersion: String,
        val hardwareVersion: String,
        val orientation: Orientation,
        val screenWidthPixels: Long,
        val screenHeightPixels: Long,
        val language: String,
        val carrier: String,
        val deviceConnectionType: DeviceConnectionType,
        val idForAdvertiser: String
)
