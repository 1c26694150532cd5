/*
 * Turns domain auction and notification requests into the request bodies sent to the exchange,
 * turning each domain enum into the string or integer code the exchange uses.
 * toExchangeAuctionBody copies app config, device info and user data into nested body objects and
 * calls the per-type converters for media type, orientation, device type, connection type and user
 * type. toExchangeNotificationBody builds the smaller notification body the same way. Both encode
 * consent with toGdprExchangeValue. All functions are pure, with no shared state and no required
 * call order.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.Orientation
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.auctions.BidRequestAuction
import com.brirarix.libs.ads.core.domain.auctions.BidRequestProviderData
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.infrastructure.device.DeviceConnectionType
import com.brirarix.libs.ads.core.infrastructure.device.DeviceType

/**
 * Gives the lowercase media type name used as mediaType. The when has no else branch, so adding an
 * AdType constant stops compilation until it is mapped here.
 */
fun AdType.toExchangeValue(): String {
    return when (this) {
        AdType.BANNER -> "banner"
        AdType.INTERSTITIAL -> "interstitial"
        AdType.REWARDED_VIDEO -> "rewarded_video"
    }
}

/**
 * "invalid" is still sent as a string here rather than being rejected.
 */
fun Platform.toExchangeValue(): String {
    return when (this) {
        Platform.Android -> "android"
        Platform.Ios -> "ios"
        Platform.Invalid -> "invalid"
    }
}

/**
 * The invalid, unknown-generation cellular and unrecognized types all collapse to 0, so the
 * exchange cannot tell them apart. Codes are not consecutive: Cellular4g gives 5 and Ethernet
 * gives 6, and 4 is never produced.
 */
fun DeviceConnectionType.toExchangeValue(): Int {
    return when (this) {
        DeviceConnectionType.InvalidDeviceConnectionType,
        DeviceConnectionType.CellularUnknownGenDeviceConnectionType,
        DeviceConnectionType.UnrecognizedDeviceConnectionType -> 0
        DeviceConnectionType.WifiDeviceConnectionType -> 1
        DeviceConnectionType.Cellular2gDeviceConnectionType -> 2
        DeviceConnectionType.Cellular3gDeviceConnectionType -> 3
        DeviceConnectionType.Cellular4gDeviceConnectionType -> 5
        DeviceConnectionType.EthernetDeviceConnectionType -> 6
    }
}

/**
 * Passes the orientation's own string field through unchanged.
 */
fun Orientation.toExchangeValue(): String {
    return this.orientation
}

/**
 * Only phone and tablet have names. Any other device type, including ones added later, falls to
 * else and becomes "unknown" without a compile error.
 */
fun DeviceType.toExchangeValue(): String {
    return when (this) {
        DeviceType.PhoneDeviceType -> "phone"
        DeviceType.TabletDeviceType -> "tablet"
        else -> "unknown"
    }
}

/**
 * INVALID_USER_TYPE gives 0, a non-paying user 1 and a paying user 2.
 */
fun UserType.toExchangeValue(): Int {
    return when (this) {
        UserType.NON_PAYING_USER_USER_TYPE -> 1
        UserType.PAYING_USER_USER_TYPE -> 2
        UserType.INVALID_USER_TYPE -> 0
    }
}

/**
 * platform is always Platform.Android here and is not taken from the request. The geo region is
 * written both into geoLocation and into the device's region. providersData is converted one
 * element at a time, keeping its order.
 */
fun BidRequestAuction.toExchangeAuctionBody(): ExchangeAuctionBody =
    ExchangeAuctionBody(
        publisherId = appConfig.publisherId,
        applicationId = appConfig.applicationId,
        sdkProvider = appConfig.sdkProvider,
        sdkVersion = appConfig.sdkVersion,
        platform = Platform.Android.toExchangeValue(),
        providersData = providersData.map { it.toProviderData() },
        mediaType = adType.toExchangeValue(),
        orientation = deviceInfo.orientation.toExchangeValue(),
        device = ExchangeDeviceBody(
                userAgent = deviceInfo.userAgent,
                geoLocation = ExchangeGeoLocationBody(
                        latitude = deviceInfo.geoLocationInfo.latitude,
                        longitude = deviceInfo.geoLocationInfo.longitude,
                        country = deviceInfo.geoLocationInfo.country,
                        region = deviceInfo.geoLocationInfo.region,
                        city = deviceInfo.geoLocationInfo.city),
                ipv4 = deviceInfo.ipv4,
                deviceType = deviceInfo.deviceType.toExchangeValue(),
                make = deviceInfo.make,
                model = deviceInfo.model,
                os = deviceInfo.os.toExchangeValue(),
                osVersion = deviceInfo.osVersion,
                hardwareVersion = deviceInfo.hardwareVersion,
                screenWidthPixels = deviceInfo.screenWidthPixels,
                screenHeightPixels = deviceInfo.screenHeightPixels,
                language = deviceInfo.language,
                region = deviceInfo.geoLocationInfo.region,
                carrier = deviceInfo.carrier,
                connectionType = deviceInfo.deviceConnectionType.toExchangeValue(),
                idForAdvertiser = deviceInfo.idForAdvertiser),
        user = ExchangeUserDataBody(
                sessionId = userData.sessionId,
                fiu = userData.fiu,
                customUserId = userData.customUserId,
                gdprStatus = toGdprExchangeValue(userData.gdprConsentStatus)),
        testMode = testModeActive,
        extraInfo = ExchangeExtraInfo(userType = userData.userType.toExchangeValue())
    )

/**
 * Unlike the auction body, this uses the request's own platform. The user block is built the same
 * way as in the auction, so consent is encoded identically in both.
 */
fun NotificationRequest.toExchangeNotificationBody() =
    ExchangeNotificationBody(
        publisherId = publisherId,
        applicationId = applicationId,
        sdkProvider = sdkProvider,
        sdkVersion = sdkVersion,
        platform = platform.toExchangeValue(),
        providerId = providerId,
        mediaType = mediaType.toExchangeValue(),
        user = ExchangeUserDataBody(
            sessionId = sessionId,
            fiu = fiu,
            customUserId = customUserId,
            gdprStatus = toGdprExchangeValue(gdprConsentStatus)),
        impressionId = impressionId,
        clientTimestamp = clientTimestamp,
        extraInfo = ExchangeExtraInfo(userType = userType.toExchangeValue()))

// Maps the consent flag to the exchange's numeric code.
fun toGdprExchangeValue(status: Boolean): Int = if (status) Constants.EXCHANGE_GDPR_GRANTED_VALUE else Constants.EXCHANGE_GDPR_NOT_GRANTED_VALUE
