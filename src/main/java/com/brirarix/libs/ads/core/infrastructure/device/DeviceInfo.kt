/*
 * Collects device, app and network facts into a DeviceInfo snapshot delivered as an RxJava Single.
 * AndroidDeviceInfoService reads them on subscription, asking LocationService for the country and
 * ReachabilityService for the connection type. CachingDeviceInfoService wraps any
 * DeviceInfoService and reuses its last snapshot for a fixed time.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager

import com.brirarix.libs.ads.core.domain.Orientation
import com.brirarix.libs.ads.core.domain.auctions.GeoLocation
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.eldatec.libs.analytics.AnalyticsInfoRetriever

import io.reactivex.Single

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import java.util.TimeZone

interface DeviceInfoService {
    fun get(): Single<DeviceInfo>
}

data class DeviceInfo(
    val userAgent: String,
    val geoLocationInfo: GeoLocation,
    val ipv4: String,
    val deviceType: DeviceType,
    val make: String,
    val model: String,
    val os: Platform,
    val orientation: Orientation,
    val osVersion: String,
    val hardwareVersion: String,
    val screenWidthPixels: Long,
    val screenHeightPixels: Long,
    val language: String,
    val carrier: String,
    val deviceConnectionType: DeviceConnectionType,
    val idForAdvertiser: String,
    val sdkVersion: String,
    val bundleId: String,
    val appVersion: String,
    val buildVersion: String?,
    val timeZone: TimeZone,
    val isRooted: Boolean
)

enum class DeviceType { PhoneDeviceType, TabletDeviceType, UnknownDeviceType }

/**
 * Each connection type carries the short string sent for tracking, such as "4g" or "wifi".
 */
enum class DeviceConnectionType(private val trackingValue: String) {
    InvalidDeviceConnectionType("invalid"),
    UnrecognizedDeviceConnectionType("unrecognized"),
    WifiDeviceConnectionType("wifi"),
    EthernetDeviceConnectionType("ethernet"),
    Cellular2gDeviceConnectionType("2g"),
    Cellular3gDeviceConnectionType("3g"),
    Cellular4gDeviceConnectionType("4g"),
    CellularUnknownGenDeviceConnectionType("cellular");

    fun toTrackingValue() = trackingValue
}

/**
 * Country and region from the device locale; no position is read.
 */
class LocationService {
    /**
     * Coordinates are passed as 0.0, and the locale's country code fills both the country and
     * region arguments; a locale without a country gives an empty code.
     */
    fun get(): GeoLocation = Locale.getDefault().let { GeoLocation(0.0, 0.0, it.country, it.country, "") }
}

class ReachabilityService(private val context: Context) {
    @Suppress("DEPRECATION")
    fun connectionType(): DeviceConnectionType {
        // No ConnectivityManager or no active network both give InvalidDeviceConnectionType.
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
            ?: return DeviceConnectionType.InvalidDeviceConnectionType
        // Uses the deprecated type and subtype of NetworkInfo, so any transport other than Wi-Fi,
        // Ethernet or mobile, such as Bluetooth or VPN, is Unrecognized.
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> DeviceConnectionType.WifiDeviceConnectionType
            ConnectivityManager.TYPE_ETHERNET -> DeviceConnectionType.EthernetDeviceConnectionType
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                // Only the listed subtypes are sorted into generations; any other mobile subtype,
                // such as NETWORK_TYPE_NR, reports as generic cellular.
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA ->
                    DeviceConnectionType.Cellular2gDeviceConnectionType
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSDPA ->
                    DeviceConnectionType.Cellular3gDeviceConnectionType
                TelephonyManager.NETWORK_TYPE_LTE -> DeviceConnectionType.Cellular4gDeviceConnectionType
                else -> DeviceConnectionType.CellularUnknownGenDeviceConnectionType
            }
            else -> DeviceConnectionType.UnrecognizedDeviceConnectionType
        }
    }
}

/**
 * Reads the device, app and network facts the config server and the exchange ask for; the
 * advertising id is the one the analytics retrieved.
 */
class AndroidDeviceInfoService(
    private val context: Context,
    private val locationService: LocationService,
    private val reachabilityService: ReachabilityService
) : DeviceInfoService {

    @SuppressLint("MissingPermission")
    override fun get(): Single<DeviceInfo> = Single.fromCallable {
        // All reads below happen on each subscription inside fromCallable, and an exception from
        // any of them becomes the Single's error.
        val resources = context.resources
        val metrics = resources.displayMetrics
        // Throws NameNotFoundException if the package is not found, which the Single reports as an
        // error.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // A smallest width of 600dp or more counts as a tablet, so this code never produces
        // UnknownDeviceType. The deprecated versionCode supplies buildVersion. The SDK version is
        // a fixed literal. The device counts as rooted only if an su binary exists at one of two
        // fixed paths.
        @Suppress("DEPRECATION")
        DeviceInfo(
            userAgent = System.getProperty("http.agent") ?: "",
            geoLocationInfo = locationService.get(),
            ipv4 = ipv4(),
            deviceType = if (resources.configuration.smallestScreenWidthDp >= 600) DeviceType.TabletDeviceType else DeviceType.PhoneDeviceType,
            make = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
            os = Platform.Android,
            orientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE else Orientation.PORTRAIT,
            osVersion = Build.VERSION.RELEASE ?: "",
            hardwareVersion = Build.HARDWARE ?: "",
            screenWidthPixels = metrics.widthPixels.toLong(),
            screenHeightPixels = metrics.heightPixels.toLong(),
            language = Locale.getDefault().language,
            carrier = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: "",
            deviceConnectionType = reachabilityService.connectionType(),
            idForAdvertiser = AnalyticsInfoRetriever.getAdvertisingId(context) ?: "",
            sdkVersion = "1.1.0",
            bundleId = context.packageName,
            appVersion = packageInfo.versionName ?: "",
            buildVersion = packageInfo.versionCode.toString(),
            timeZone = TimeZone.getDefault(),
            isRooted = listOf("/system/bin/su", "/system/xbin/su").any { File(it).exists() }
        )
    }

    /**
     * Takes the first non-loopback IPv4 address across all interfaces, in the order the system
     * lists them. Any exception, or no such address, gives an empty string.
     */
    private fun ipv4(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress
    }.getOrNull() ?: ""
}

/**
 * Answers from the last reading while it is younger than the time to live.
 */
class CachingDeviceInfoService(
    private val deviceInfoService: DeviceInfoService,
    private val timeToLiveInMillis: Long
) : DeviceInfoService {
    private var cached: DeviceInfo? = null
    private var readAt = 0L

    /**
     * defer checks the cache again on every subscription, not once when get is called.
     */
    override fun get(): Single<DeviceInfo> = Single.defer {
        val now = System.currentTimeMillis()
        // For example, with a 60000 ms time to live and a reading at 1000, subscriptions before
        // 61000 reuse it, and one at 61000 or later reads again.
        cached?.takeIf { now - readAt < timeToLiveInMillis }?.let { Single.just(it) }
            ?: deviceInfoService.get().doOnSuccess {
                cached = it
                // readAt records when the subscription began, not when the read finished, so a
                // slow read shortens its own lifetime.
                readAt = now
            }
    }
}
