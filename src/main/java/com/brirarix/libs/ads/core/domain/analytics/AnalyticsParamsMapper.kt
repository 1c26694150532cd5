/*
 * Builds the common parameters attached to each tracked event. It waits on the device info Single,
 * then combines that with the current time, session info, the ads configuration and its source
 * into a mutable map. A few values are copied from the event's own parameters, and waterfall tags
 * are derived from its ad type. The map is returned mutable because AnalyticsLogger adds the event
 * parameters to it afterwards.
 */
package com.brirarix.libs.ads.core.domain.analytics

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigSource
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import io.reactivex.Single

class AnalyticsParamsMapper constructor(
    private val deviceInfoService: DeviceInfoService,
    private val sessionService: SessionService,
    private val adsConfigSource: AdsConfigSource,
    private val adsConfig: AdsConfig,
    private val timer: Timer
) {
    fun map(trackeable: Trackeable): Single<MutableMap<String, Any>> {
        return deviceInfoService
            .get()
            .map {
                // The timestamp is taken when device info arrives, not when the event was created.
                val timestamp = timer.currentTimeMillis()
                val sessionInfo = sessionService.get()
                return@map mutableMapOf<String, Any>(
                        AnalyticsEventsParams.adsTimestamp to timestamp,
                        AnalyticsEventsParams.sdkVersion to "1.1.0",
                        AnalyticsEventsParams.adsEnabled to adsConfig.adsEnabled.toTrackingValue(),
                        AnalyticsEventsParams.country to it.geoLocationInfo.country,
                        AnalyticsEventsParams.connectionType to it.deviceConnectionType.toTrackingValue(),
                        AnalyticsEventsParams.userType to sessionInfo.userType.toTrackingValue(),
                        AnalyticsEventsParams.adsConfigSource to adsConfigSource.toTrackingCode(),
                        AnalyticsEventsParams.idForVendor to it.idForAdvertiser,
                        AnalyticsEventsParams.customUserId to (sessionInfo.customUserId ?: sessionInfo.firstInstallId)
                ).apply {
                    val analyticsEvent = trackeable.toAnalytics()
                    // Only present when the event set it; if so, its value is written under both
                    // the crosspromo waterfall key and the fallback display key.
                    val isFallbackWaterfall = analyticsEvent.params[AnalyticsEventsParams.isFallbackWaterfall]
                    if (isFallbackWaterfall != null) {
                        put(AnalyticsEventsParams.isFallbackWaterfall, isFallbackWaterfall)
                        put(AnalyticsEventsParams.isFallbackDisplay, isFallbackWaterfall)
                    }

                    val cachedProviders = analyticsEvent.params[AnalyticsEventsParams.cachedProviders]
                    if (cachedProviders != null) {
                        put(AnalyticsEventsParams.cachedProviders, cachedProviders)
                    }

                    // Always put, even when empty, so every event carries a waterfallTags entry.
                    put(AnalyticsEventsParams.waterfallTags, getWaterfallTags(analyticsEvent.params))
                }
            }
    }

    /**
     * Reads the event's "type" parameter and matches it against the names of the interstitial,
     * rewarded video and banner ad types. For a match, returns that type's configured tags joined
     * by commas, for example tags a and b give "a,b". A missing or non-String value, or any other
     * type name, gives an empty string.
     */
    private fun getWaterfallTags(eventParams: Map<String, Any>): String {
        val adType = eventParams[AnalyticsEventsParams.adType] as? String
        return adType?.let {
            val type: AdType? = when (it) {
                AdType.INTERSTITIAL.toString() -> AdType.INTERSTITIAL
                AdType.REWARDED_VIDEO.toString() -> AdType.REWARDED_VIDEO
                AdType.BANNER.toString() -> AdType.BANNER
                else -> null
            }

            return type?.let {
                return@let adsConfig.getTagsFor(it).joinToString(",")
            } ?: ""
        } ?: ""
    }

    /**
     * Booleans are tracked as numbers: true becomes 1 and false becomes 0.
     */
    private fun Boolean.toTrackingValue(): Int {
        return if (this) 1 else 0
    }


}
