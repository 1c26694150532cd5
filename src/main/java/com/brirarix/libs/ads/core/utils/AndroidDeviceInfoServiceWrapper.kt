/*
 * Supplies device information by calling an AndroidDeviceInfoService that it builds with a new
 * LocationService. Each result is copied into a fresh DeviceInfo. The "gaid" and "bundleId"
 * entries of overrideParams, when present, replace the advertiser id and the bundle id.
 */
package com.brirarix.libs.ads.core.utils

import android.content.Context

import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfo
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.LocationService
import com.brirarix.libs.ads.core.infrastructure.device.ReachabilityService

import io.reactivex.Single

class AndroidDeviceInfoServiceWrapper(
    context: Context,
    reachabilityService: ReachabilityService,
    private val overrideParams: Map<String, String> = emptyMap()
) : DeviceInfoService {

    /**
     * Built once when the wrapper is created, so every get call reuses this same delegate.
     */
    private val androidDeviceInfoService = AndroidDeviceInfoService(
        context,
        LocationService(),
        reachabilityService
    )

    override fun get(): Single<DeviceInfo> = androidDeviceInfoService.get()
        .map {
            // Arguments are positional, so their order must match the DeviceInfo constructor. For
            // example, overrideParams of {"gaid" to "x"} yields "x" as the advertiser id but keeps
            // the delegate's bundle id.
            DeviceInfo(
                it.userAgent,
                it.geoLocationInfo,
                it.ipv4,
                it.deviceType,
                it.make,
                it.model,
                it.os,
                it.orientation,
                it.osVersion,
                it.hardwareVersion,
                it.screenWidthPixels,
                it.screenHeightPixels,
                it.language,
                it.carrier,
                it.deviceConnectionType,
                overrideParams["gaid"] ?: it.idForAdvertiser,
                it.sdkVersion,
                overrideParams["bundleId"] ?: it.bundleId,
                it.appVersion,
                it.buildVersion,
                it.timeZone,
                it.isRooted
            )
        }
}
