/*
 * Gathers the core domain types: ad and user types, the waterfall and entry contracts, and small
 * service interfaces. WaterfallDefinitionInformation records where an entry sits in its waterfall.
 * GlobalErrorHandler installs a process-wide RxJava error handler when it is constructed.
 * InitializeWaterfalls starts the initial cache routine of each given waterfall.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.domain.events.DomainEventNotifier
import com.brirarix.libs.ads.core.domain.events.WaterfallType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.waterfalls.WaterfallExecutionSource
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins

enum class AdType {
    BANNER, INTERSTITIAL, REWARDED_VIDEO;

    /**
     * Banners load when shown, so only fullscreen types run cache routines.
     */
    fun shouldCache(): Boolean = this != BANNER
}

interface Analytics {
    fun sendEvent(eventName: String, eventParams: Map<String, Any>)
}

/**
 * Each user type has a string for configuration requests and an int for tracking. The invalid type
 * tracks as 0.
 */
enum class UserType(private val configurationValue: String, private val trackingValue: Int) {
    NON_PAYING_USER_USER_TYPE("non_paying", 1),
    PAYING_USER_USER_TYPE("paying", 2),
    INVALID_USER_TYPE("invalid", 0);

    fun toTrackingValue(): Int = trackingValue
    fun toConfigurationRequest(): String = configurationValue
}

interface Waterfall {
    val trackingId: String?
    val definitions: List<WaterfallDefinition>
    val size: Int
    val isEmpty: Boolean
    val adType: AdType
    val isFallback: Boolean
    fun indexOf(waterfallDefinition: WaterfallDefinition): Int
    /**
     * The default implementation derives the type from isFallback alone.
     */
    fun waterfallType(): WaterfallType = WaterfallType.from(isFallback)
}

interface WaterfallDefinition {
    val providerId: String
    val adType: AdType
    val placementId: String
    val timeoutInMilliseconds: Int
    val isRealTimeBidding: Boolean
    fun cache(): Single<AdCacheResult>
    fun hasCache(): Boolean
    fun show(location: String): Observable<AdShowEvent>
    /**
     * Returns null when the entry gives no banner stream, and callers must handle that case.
     */
    fun showBanner(location: String, bannerContainer: BannerContainer): Observable<AdShowEvent>?
}

data class WaterfallDefinitionInformation(
    val definition: WaterfallDefinition,
    val isFallback: Boolean,
    val trackingId: String?,
    val waterfallPosition: Int,
    val waterfallSize: Int
) {
    companion object {
        /**
         * The position comes from indexOf on the given waterfall, so it only holds when the entry
         * belongs to that waterfall.
         */
        fun buildWith(waterfall: Waterfall, waterfallDefinition: WaterfallDefinition) =
            WaterfallDefinitionInformation(
                waterfallDefinition,
                waterfall.isFallback,
                waterfall.trackingId,
                waterfall.indexOf(waterfallDefinition),
                waterfall.size
            )
    }
}

interface UUIDGenerator {
    fun next(): String
}

interface InternetConnectionService {
    fun isNetworkAvailable(): Boolean
}

enum class Orientation(val orientation: String) {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape")
}

/**
 * Errors that reach RxJava with no subscriber to take them are logged instead of crashing the app.
 */
class GlobalErrorHandler(private val domainEventNotifier: DomainEventNotifier) {
    private val log = Logger(this, LoggingPackage.DOMAIN)

    init {
        // Replaces any earlier RxJava handler for the whole process, so the handler from the most
        // recently built instance is the one in effect.
        RxJavaPlugins.setErrorHandler {
            log.error("undeliverable error", mapOf("type" to LogType.UNHANDLED_ERROR), it)
        }
    }
}

class InitializeWaterfalls(private val waterfalls: List<CacheableWaterfall>) {
    /**
     * Completable.merge subscribes to all the starts at once and fails as soon as any one fails.
     * With an empty list it completes at once.
     */
    operator fun invoke(): Completable =
        Completable.merge(waterfalls.map { it.startCache(WaterfallExecutionSource.initial) })
}
