/*
 * Contracts for loading the ads configuration and checking whether a given one is still the
 * latest, each carrying failure as a result subtype that holds the Throwable; a fallback store
 * keyed by SDK version; and the starter for the reloader. CadsAnalyticsLogger turns config-server
 * events from the event stream into analytics calls, and BriraRixConfiguration reads the app id
 * from the manifest.
 */
package com.brirarix.libs.ads.core.domain.configuration

import android.content.Context
import android.content.pm.PackageManager

import com.brirarix.libs.ads.core.delivery.AdsBuilder
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.events.CadsLatencyFailedEvent
import com.brirarix.libs.ads.core.domain.events.CadsLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.events.CadsRequestEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface ConfigurationService {
    fun getAdsConfiguration(): Single<GetAdsConfigurationResponse>
    fun isLatest(adsConfig: AdsConfig): Single<ConfigChangedResponse>
}

interface AdsConfigFallbackRepo {
    fun store(sdkVersion: String, adsConfig: AdsConfig)
    fun get(sdkVersion: String): AdsConfig
}

sealed class GetAdsConfigurationResponse

data class GetAdsConfigurationResponseSuccess(val adsConfig: AdsConfig) : GetAdsConfigurationResponse()

data class GetAdsConfigurationResponseFail(val error: Throwable) : GetAdsConfigurationResponse()

sealed class ConfigChangedResponse

data class ConfigurationHasChangedResponse(val adsConfig: AdsConfig) : ConfigChangedResponse()

data class ConfigurationUnChangedResponse(val adsConfig: AdsConfig) : ConfigChangedResponse()

data class ConfigurationErrorResponse(val error: Throwable) : ConfigChangedResponse()

interface ConfigurationReloaderService {
    fun start(builder: AdsBuilder)
    fun evaluateReloadPolicy(builder: AdsBuilder): Completable
}

class InitializeConfigurationReloader(
    private val configurationReloaderService: ConfigurationReloaderService?,
    private val builder: AdsBuilder
) {
    /**
     * With no reloader the Completable just completes; start runs at subscription, not at invoke.
     */
    operator fun invoke(): Completable = Completable.fromAction { configurationReloaderService?.start(builder) }
}

/**
 * Sends the config-server events (request and latency) with the base params of the config call.
 */
class CadsAnalyticsLogger(
    private val analyticsRepository: AnalyticsRepository,
    private val observableEvents: Observable<DomainEvent>,
    private val cadsBaseParamsAnalyticsMapper: CadsBaseParamsAnalyticsMapper
) {
    /**
     * Used for failed sends and for the event stream ending with an error.
     */
    private val log = Logger(this, LoggingPackage.ANALYTICS)

    /**
     * Kept for the builder's lifetime, so stopping an SDK on reload does not end it.
     */
    fun start() {
        // Only the three config-server events pass, and each of them is Trackeable, so the cast
        // holds. concatMapSingle handles one event at a time and keeps their order. A failed
        // base-params lookup becomes an empty map; in the merge the event's params win on a shared
        // key, so base {duration: 0} plus event {duration: 120} sends duration 120.
        observableEvents
            .filter { it is CadsRequestEvent || it is CadsLatencySuccessEvent || it is CadsLatencyFailedEvent }
            .concatMapSingle { event ->
                val analyticsEvent = (event as Trackeable).toAnalytics()
                cadsBaseParamsAnalyticsMapper.get()
                    .onErrorReturnItem(emptyMap())
                    .map { analyticsEvent.type.longName to (it + analyticsEvent.params) }
            }
            .subscribe({ (name, params) ->
                analyticsRepository.analytics().forEach {
                    // Each sender is tried on its own, so one throwing neither skips the rest nor
                    // ends the stream.
                    try {
                        it.sendEvent(name, params)
                    } catch (e: Exception) {
                        log.error("Failed to send event '$name' to $it", mapOf("type" to LogType.ANALYTICS_ERROR), e)
                    }
                }
            }, { log.error("cads analytics stopped", mapOf("type" to LogType.ANALYTICS_ERROR), it) })
    }
}

/**
 * The application id the game registered with the config server, from the manifest meta-data.
 */
object BriraRixConfiguration {
    private const val APPLICATION_ID_KEY = "BriraRixApplicationId"

    /**
     * Falls back to the package name when the app has no meta-data bundle or the key is missing.
     */
    fun getApplicationId(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(APPLICATION_ID_KEY) ?: context.packageName
}
