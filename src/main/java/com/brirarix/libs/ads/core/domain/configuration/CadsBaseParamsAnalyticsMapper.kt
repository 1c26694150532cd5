/*
 * Builds the base parameter map that goes with ad analytics events, from device data, the current
 * time and the session. get() maps the device info Single, so the timer and session service are
 * read only when device data is emitted, not when get() is called.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import io.reactivex.Single

class CadsBaseParamsAnalyticsMapper(
    private val deviceInfoService: DeviceInfoService,
    private val timer: Timer,
    private val sessionService: SessionService
) {

    fun get(): Single<Map<String, Any>> {
        return deviceInfoService.get()
            .map { deviceData ->
                val currentTimeMillis = timer.currentTimeMillis()
                // The session is read synchronously inside map; custom_user_id falls back to
                // firstInstallId when customUserId is null.
                val sessionInfo = sessionService.get()
                // Make sure the map has the proper namings
                mutableMapOf(
                    "adsTimestamp" to currentTimeMillis,
                    "sdkVersion" to "1.1.0",
                    "country" to deviceData.geoLocationInfo.country,
                    "connection_type" to deviceData.deviceConnectionType.toTrackingValue(),
                    "userType" to sessionInfo.userType.toTrackingValue(),
                    "id_for_vendor" to deviceData.idForAdvertiser,
                    "custom_user_id" to (sessionInfo.customUserId ?: sessionInfo.firstInstallId)
                )
            }
    }
}
