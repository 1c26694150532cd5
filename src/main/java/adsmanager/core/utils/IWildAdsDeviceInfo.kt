/*
 * Describes the device, app and locale facts an implementation must report, all as strings except
 * the limited-ad-tracking flag; only the connection type lookup suspends.
 */
package adsmanager.core.utils

internal interface IWildAdsDeviceInfo {
    fun deviceModel(): String
    fun regionCode(): String
    suspend fun connectionType(): String
    fun languageCode(): String
    fun timeZoneName(): String
    fun deviceType(): String
    fun advertisingId(): String
    fun isLATEnabled(): Boolean
    fun appVersion(): String
    fun appVersionWithBuildNumber(): String
    fun appBuildNumber(): String
    fun appBundle(): String
    fun vendorIdentifier(): String
    fun systemVersion(): String
}
