/*
 * Builds the query parameters for the configuration request. It waits for device info from
 * DeviceInfoService's Single, then reads session info synchronously and merges both with the fixed
 * appId and sdkProvider into one string map. Every value is turned into a string here, either
 * directly or with toString.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.configuration.Platform
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService

import io.reactivex.Single

class AdsConfigurationRequestBuilder(
        private val appId: String,
        private val sdkProvider: String,
        private val deviceInfoService: DeviceInfoService,
        private val sessionService: SessionService
) {

    fun getAdsConfigurationRequest(): Single<Map<String, String>> {
        return deviceInfoService.get().map { deviceInfo ->
            val sessionInfo = sessionService.get()
            mapOf(
                    "application_id" to appId,
                    "platform" to Platform.ANDROID.platform,
                    "sdk_provider" to sdkProvider,
                    "sdk_version" to deviceInfo.sdkVersion,
                    "bundle_id" to deviceInfo.bundleId,
                    "application_version" to deviceInfo.appVersion,
                    "os_version" to deviceInfo.osVersion,
                    "region" to deviceInfo.geoLocationInfo.region,
                    "language" to deviceInfo.language,
                    "device_type" to deviceInfo.deviceType.toString(),
                    "timezone" to deviceInfo.timeZone.id,
                    "is_jail_broken" to deviceInfo.isRooted.toString(),
                    "connection_type" to deviceInfo.deviceConnectionType.toString(),
                    "model" to deviceInfo.model,
                    "fresh_install" to sessionInfo.freshInstall.toString(),
                    "activation_date" to sessionInfo.activationDate,
                    "build_number" to (deviceInfo.buildVersion?.toInt()
                            ?: BUILD_NUMBER_DEFAULT_VALUE).toString(),
                    "session_count" to sessionInfo.sessionCount.toString(),
                    "days_active" to sessionInfo.daysActive.toString(),
                    "user_type" to sessionInfo.userType.toConfigurationRequest(),
                    "custom_user_id" to (sessionInfo.customUserId ?: sessionInfo.firstInstallId),
                    "device_id.gaid" to deviceInfo.idForAdvertiser,
                    "device_id.fiu" to sessionInfo.firstInstallId
            )
        }
    }

}
