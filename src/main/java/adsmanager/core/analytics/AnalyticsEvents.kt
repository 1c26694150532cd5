/*
 * Defines the analytics events the ads layer reports, grouped into nested objects by area:
 * consent, initialization, caching, views, rewarded buttons, banners, internal errors, memory,
 * custom impressions and underlays. Each event is an immutable data class with a fixed event name
 * and a parameters getter that builds a new string-to-string map on every read. Cache events start
 * from the shared AdsCommonParams dictionary and most view events from AdsViewParams, then add
 * event-specific keys on top. Later put and putAll calls overwrite earlier ones, so the order of
 * those calls decides which value wins on a duplicate key. Several getters read the clock, so
 * their durations and timestamps reflect the moment parameters is read, not the moment the event
 * was built.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.mediation.forceclose.ForceCloseSummary
import java.util.UUID

/**
 * Holds no state of its own; it only namespaces the event types so call sites read as
 * AnalyticsEvents.Area.Event.
 */
object AnalyticsEvents {

    object UserConsent {
        /**
         * Both flags are sent as the strings "true" or "false"; changed lets the consent state be
         * told apart from whether this update altered it.
         */
        data class Update(val hasConsent: Boolean, val changed: Boolean) : IAnalyticsEvent {
            override val name = "ads:user-consent-update"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "user_consent" to hasConsent.toString(),
                    "consent_changed" to changed.toString(),
                )
        }
    }

    object Initialization {
        /**
         * The version string is passed through unchanged, so an empty string is sent as an empty
         * value rather than omitted.
         */
        data class Start(val webViewVersion: String) : IAnalyticsEvent {
            override val name = "ads:initialization-start"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "webview_version" to webViewVersion,
                )
        }

        data class Success(val startTimestamp: Long, val analyticsStack: String) : IAnalyticsEvent {
            override val name = "ads:initialization-success"
            /**
             * initialization_duration is computed inside the getter, so it runs from
             * startTimestamp to the moment parameters is read. With startTimestamp 1000 and a read
             * at 3500 the value is "2500", and reading the same event again later gives a larger
             * number.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "analytics_stack" to analyticsStack,
                )
        }

        /**
         * Uses a mutable map so that failure_reason can be appended after the fixed keys.
         * error_description falls back to "Unknown error" when the error has no message, so the
         * key is always present.
         */
        data class Fail(
            val error: AdError,
            val retryCount: Int,
            val startTimestamp: Long,
            val failureReason: SdkInitFailureReason? = null,
            val analyticsStack: String
        ) : IAnalyticsEvent {
            override val name = "ads:initialization-fail"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                    "retry_count" to retryCount.toString(),
                    "initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "analytics_stack" to analyticsStack,
                ).apply {
                    // When failureReason is null the key is left out entirely rather than sent as
                    // an empty value.
                    failureReason?.let {
                        put("failure_reason", it.value)
                    }
                }
        }

        /**
         * Marks the start of a single mediation SDK's initialization; it carries no timestamp, so
         * the matching success or fail event must be given the start time separately.
         */
        data class MediationStart(
            val mediation: String,
            val sdkVersion: String,
            val userConsent: Boolean?,
        ) : IAnalyticsEvent {
            override val name = "ads:mediation-initialization-start"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "user_consent" to (userConsent?.toString() ?: "unset"),
                )
        }

        data class MediationSuccess(
            val mediation: String,
            val sdkVersion: String,
            val startTimestamp: Long,
            val userConsent: Boolean?,
            val extraParams: Map<String, String> = emptyMap(),
        ) : IAnalyticsEvent {
            override val name = "ads:mediation-initialization-success"
            /**
             * extraParams is on the right of the map plus, so any extra key that repeats a
             * built-in key such as "mediation" replaces the built-in value.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "mediation_initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "user_consent" to (userConsent?.toString() ?: "unset"),
                ) + extraParams
        }

        data class MediationFail(
            val mediation: String,
            val sdkVersion: String,
            val startTimestamp: Long,
            val error: AdError,
        ) : IAnalyticsEvent {
            /**
             * The duration is measured at read time, as in the other initialization events; this
             * event adds no optional keys.
             */
            override val name = "ads:mediation-initialization-fail"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                    "mediation_initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                )
        }

        data class WebViewPreloadFail(
            val mediation: String,
            val sdkVersion: String,
            val errorType: String,
            val errorMessage: String?,
        ) : IAnalyticsEvent {
            override val name = "ads:webview-preload-fail"
            /**
             * timestamp is the clock value when parameters is read, not when the preload failed.
             */
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "error_code" to errorType,
                    "timestamp" to System.currentTimeMillis().toString(),
                ).apply {
                    // error_description is added only when the message is non-null and contains
                    // something other than whitespace; a blank message leaves the key out.
                    errorMessage?.takeIf { it.isNotBlank() }?.let {
                        put("error_description", it)
                    }
                }
        }

        /**
         * Unlike most initialization events, fetchDuration is supplied by the caller and sent as
         * is, so it is not affected by when parameters is read. platform defaults to "android".
         */
        data class ConfigFetch(
            val mediation: String,
            val playerId: String,
            val configSource: String,
            val trigger: String,
            val fetchDuration: Long,
            val success: Boolean,
            val errorCode: String? = null,
            val errorDescription: String? = null,
            val configSize: Int? = null,
            val platform: String = "android",
        ) : IAnalyticsEvent {
            override val name = "ads:config-fetch"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "mediation" to mediation,
                    "player_id" to playerId,
                    "config_source" to configSource,
                    "config_fetch_trigger" to trigger,
                    "fetch_duration" to fetchDuration.toString(),
                    "success" to success.toString(),
                    "platform" to platform,
                    "timestamp" to System.currentTimeMillis().toString(),
                ).apply {
                    // Each optional field is added only when non-null; a configSize of 0 is still
                    // reported as "0", because only null is skipped.
                    errorCode?.let { put("error_code", it) }
                    errorDescription?.let { put("error_description", it) }
                    configSize?.let { put("config_size", it.toString()) }
                }
        }

        data class ConfigInvalid(
            val mediation: String,
            val configField: String,
            val configValue: String,
            val reason: String,
        ) : IAnalyticsEvent {
            /**
             * The caller's reason is sent under the failure_reason key, which is the same key that
             * Initialization.Fail and Cache.NoFill use.
             */
            override val name = "ads:config-invalid"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "mediation" to mediation,
                    "config_field" to configField,
                    "config_value" to configValue,
                    "failure_reason" to reason,
                )
        }
    }

    object Cache {
        /**
         * Cache events share their base keys through common; the primary constructor also lets
         * callers pass a prebuilt AdsCommonParams without a CacheRequest.
         */
        data class Start(
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val strategy: CacheStrategy,
            val perUnitParams: Map<String, String> = emptyMap(),
        ) : IAdsCacheEvent {
            /**
             * Builds the event from a CacheRequest. provider is set to an empty string here and in
             * Cache.Fail, while Cache.Success takes cacheRequest.provider. attemptId is turned
             * into its string form.
             */
            constructor(cacheRequest: CacheRequest) : this(
                common = AdsCommonParams(
                    cacheRequest.mediation,
                    cacheRequest.adType,
                    cacheRequest.adUnitId,
                    provider = "",
                    bidFloor = cacheRequest.bidFloor,
                    bidFloorParams = cacheRequest.bidFloorParams,
                ),
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount,
                strategy = cacheRequest.strategy,
                perUnitParams = cacheRequest.perUnitAnalyticsParams(),
            )

            override val name = "ads:cache-request"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("cache_strategy", strategy.toString())
                    // perUnitParams is applied last, so a per-unit key with the same name as a
                    // cache_ key or a common key overrides it.
                    putAll(perUnitParams)
                }
        }

        /**
         * Unlike the start event, this one carries the revenue, the winning network and creative,
         * and timings taken from the request's two start timestamps.
         */
        data class Success(
            val revenue: Double,
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val millisecondsSinceFirstStart: Long,
            val millisecondsSinceLastStart: Long,
            val strategy: CacheStrategy,
            val adNetwork: AdNetwork,
            val creativeId: String,
            val perUnitParams: Map<String, String> = emptyMap(),
            val waterfallParams: Map<String, String> = emptyMap(),
        ) : IAdsCacheEvent {
            /**
             * nowMillis defaults to the clock at construction, so both durations are fixed when
             * the event is built, not when it is read. Passing nowMillis explicitly gives
             * repeatable values.
             */
            constructor(
                cacheRequest: CacheRequest,
                revenue: Double,
                nowMillis: Long = System.currentTimeMillis(),
            ) : this(
                revenue = revenue,
                common = AdsCommonParams(
                    cacheRequest.mediation,
                    cacheRequest.adType,
                    cacheRequest.adUnitId,
                    provider = cacheRequest.provider,
                    bidFloor = cacheRequest.bidFloor,
                    bidFloorParams = cacheRequest.bidFloorParams,
                ),
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount,
                millisecondsSinceFirstStart = nowMillis - cacheRequest.startTimestamp,
                millisecondsSinceLastStart = nowMillis - cacheRequest.lastStartTimestamp,
                strategy = cacheRequest.strategy,
                adNetwork = cacheRequest.adInfo?.adNetwork ?: AdNetwork.UNKNOWN,
                creativeId = cacheRequest.adInfo?.creativeId ?: "",
                perUnitParams = cacheRequest.perUnitAnalyticsParams() +
                    cacheRequest.multiplierAnalyticsParams() +
                    cacheRequest.apsBidAnalyticsParams(),
                waterfallParams = cacheRequest.adInfo?.waterfallParams ?: emptyMap(),
            )

            override val name = "ads:cache-success"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("revenue", revenue.toString())
                    put("ad_network", adNetwork.rawValue)
                    put("creative_id", creativeId)
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("milliseconds_since_cache_first_start", millisecondsSinceFirstStart.toString())
                    put("milliseconds_since_cache_last_start", millisecondsSinceLastStart.toString())
                    put("cache_strategy", strategy.toString())
                    putAll(perUnitParams)
                    // waterfallParams is put after perUnitParams, so a waterfall key overrides a
                    // per-unit key with the same name.
                    putAll(waterfallParams)
                }
        }

        /**
         * Mirrors Cache.Success without the revenue, network or creative fields; the failure
         * detail comes from the error instead.
         */
        data class Fail(
            val error: AdError,
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val millisecondsSinceFirstStart: Long,
            val millisecondsSinceLastStart: Long,
            val strategy: CacheStrategy,
            val perUnitParams: Map<String, String> = emptyMap(),
        ) : IAdsCacheEvent {
            /**
             * Timing and per-unit params are derived exactly as in Cache.Success, including
             * nowMillis being fixed at construction.
             */
            constructor(
                cacheRequest: CacheRequest,
                error: AdError,
                nowMillis: Long = System.currentTimeMillis(),
            ) : this(
                common = AdsCommonParams(
                    cacheRequest.mediation,
                    cacheRequest.adType,
                    cacheRequest.adUnitId,
                    provider = "",
                    bidFloor = cacheRequest.bidFloor,
                    bidFloorParams = cacheRequest.bidFloorParams,
                ),
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount,
                millisecondsSinceFirstStart = nowMillis - cacheRequest.startTimestamp,
                millisecondsSinceLastStart = nowMillis - cacheRequest.lastStartTimestamp,
                strategy = cacheRequest.strategy,
                error = error,
                perUnitParams = cacheRequest.perUnitAnalyticsParams() +
                    cacheRequest.multiplierAnalyticsParams() +
                    cacheRequest.apsBidAnalyticsParams(),
            )

            override val name = "ads:cache-fail"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    // The error code and description lead, and the description falls back to
                    // "Unknown error" when the message is null.
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("milliseconds_since_cache_first_start", millisecondsSinceFirstStart.toString())
                    put("milliseconds_since_cache_last_start", millisecondsSinceLastStart.toString())
                    put("cache_strategy", strategy.toString())
                    putAll(perUnitParams)
                    // The error's waterfallParams is put last and therefore overrides any earlier
                    // key with the same name, including the cache_ keys.
                    putAll(error.waterfallParams)
                }
        }

        /**
         * Carries only the common parameters; the map is a copy, so the caller cannot change
         * common.dictionary through it.
         */
        data class Miss(
            override val common: AdsCommonParams,
        ) : IAdsCacheEvent {
            override val name = "ads:cache-miss"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap()
        }

        /**
         * Has no attempt id or timing keys, only the error and the retry count on top of the
         * common parameters.
         */
        data class Skip(
            override val common: AdsCommonParams,
            val error: AdError,
            val retryCount: Int,
        ) : IAdsCacheEvent {
            override val name = "ads:cache-skip"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    put("cache_retry_count", retryCount.toString())
                }
        }

        /**
         * The placement and its ad type are sent next to the common parameters; the reason is sent
         * as its value under failure_reason.
         */
        data class NoFill(
            override val common: AdsCommonParams,
            val placementId: String,
            val placementAdType: AdType,
            val reason: NoFillReason,
        ) : IAdsCacheEvent {
            override val name = "ads:no-fill"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("placement", placementId)
                    put("placement_ad_type", placementAdType.stringValue)
                    put("failure_reason", reason.value)
                }
        }
    }

    object View {
        /**
         * Opportunity, success and fail share the same three fixed keys, then merge in
         * adOpportunityParams.analyticsParams().
         */
        data class Opportunity(
            val adOpportunityParams: AdOpportunityParams,
        ) : IAnalyticsEvent {
            override val name = "ads:view-opportunity"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement_ad_type" to adOpportunityParams.placementAdType.stringValue,
                    "placement" to adOpportunityParams.placementId,
                    "opportunity_id" to adOpportunityParams.opportunityId.toString(),
                ).apply {
                    // The analyticsParams map is put after the fixed keys, so it overrides
                    // placement, placement_ad_type or opportunity_id if it contains them.
                    putAll(adOpportunityParams.analyticsParams())
                }
        }

        data class OpportunitySuccess(
            val adOpportunityParams: AdOpportunityParams,
        ) : IAnalyticsEvent {
            override val name = "ads:view-opportunity-success"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement_ad_type" to adOpportunityParams.placementAdType.stringValue,
                    "placement" to adOpportunityParams.placementId,
                    "opportunity_id" to adOpportunityParams.opportunityId.toString(),
                ).apply {
                    putAll(adOpportunityParams.analyticsParams())
                }
        }

        data class OpportunityFail(
            val error: AdError,
            val adOpportunityParams: AdOpportunityParams,
        ) : IAnalyticsEvent {
            override val name = "ads:view-opportunity-fail"
            /**
             * The error keys sit beside the fixed keys, and analyticsParams is still applied last
             * and can override either.
             */
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement_ad_type" to adOpportunityParams.placementAdType.stringValue,
                    "placement" to adOpportunityParams.placementId,
                    "opportunity_id" to adOpportunityParams.opportunityId.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                ).apply {
                    putAll(adOpportunityParams.analyticsParams())
                }
        }

        /**
         * Built from AdOpportunityParams rather than AdsViewParams, so it does not satisfy
         * IAdsViewEvent.
         */
        data class Start(
            val common: AdOpportunityParams,
            val adInfo: WildAdInfo,
        ) : IAnalyticsEvent {
            override val name = "ads:view-start"
            override val parameters: Map<String, String>
                get() = common.analyticsParams(true).toMutableMap().apply {
                    putAll(adInfo.internalParams)
                    putAll(common.getAdsViewParams(adInfo).dictionary)
                }
        }

        /**
         * Produces the same keys as View.Start and differs only in its event name.
         */
        data class Display(
            val common: AdOpportunityParams,
            val adInfo: WildAdInfo,
        ) : IAnalyticsEvent {
            override val name = "ads:view-display"
            override val parameters: Map<String, String>
                get() = common.analyticsParams(true).toMutableMap().apply {
                    putAll(adInfo.internalParams)
                    putAll(common.getAdsViewParams(adInfo).dictionary)
                }
        }

        /**
         * adInfo is optional and defaults to null, because an attempt can be logged before any ad
         * is known.
         */
        data class Attempt(
            override val common: AdsViewParams,
            override val adInfo: WildAdInfo? = null,
        ) : IAdsViewEvent {
            override val name = "ads:view-attempt"
            override val parameters: Map<String, String>
                get() = common.dictionary
        }

        /**
         * millisecondsSinceViewStart is supplied by the caller, so it is fixed at construction,
         * unlike the read-time durations elsewhere.
         */
        data class Close(
            override val common: AdsViewParams,
            val millisecondsSinceViewStart: Long,
            override val adInfo: WildAdInfo,
            /** Force close summary, or null if force close wasn't involved */
            val forceClose: ForceCloseSummary? = null,
        ) : IAdsViewEvent {
            override val name = "ads:view-close"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("milliseconds_since_view_start", millisecondsSinceViewStart.toString())
                    putAll(adInfo.internalParams)
                    // Append force close summary
                    if (forceClose != null) {
                        put("force_close_shown", forceClose.shown.toString())
                        put("force_close_clicked", forceClose.clicked.toString())
                        put("force_close_delay_seconds", forceClose.delaySeconds.toString())
                    } else {
                        // Without a summary only force_close_shown "false" is sent, with no
                        // clicked or delay keys.
                        put("force_close_shown", "false")
                    }
                }
        }

        /**
         * Same shape as View.Close, but the force-close block never includes the delay in seconds.
         */
        data class Reward(
            override val common: AdsViewParams,
            val millisecondsSinceViewStart: Long,
            override val adInfo: WildAdInfo,
            val forceClose: ForceCloseSummary? = null,
        ) : IAdsViewEvent {
            override val name = "ads:view-reward"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("milliseconds_since_view_start", millisecondsSinceViewStart.toString())
                    putAll(adInfo.internalParams)
                    if (forceClose != null) {
                        put("force_close_shown", forceClose.shown.toString())
                        put("force_close_clicked", forceClose.clicked.toString())
                    } else {
                        put("force_close_shown", "false")
                    }
                }
        }

        /**
         * Adds only the ad's internal params on top of the view params.
         */
        data class Click(
            override val common: AdsViewParams,
            override val adInfo: WildAdInfo,
        ) : IAdsViewEvent {
            override val name = "ads:view-click"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    putAll(adInfo.internalParams)
                }
        }

        /**
         * Reports a view failure without an ad.
         */
        data class Fail(
            override val common: AdsViewParams,
            val error: AdError,
        ) : IAdsViewEvent {
            /**
             * Fixed to null to satisfy IAdsViewEvent, since a failed view has no ad to describe.
             */
            override val adInfo = null
            override val name = "ads:view-fail"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                }
        }

        /**
         * sessionBannerViews is required, while the time since the last banner impression is
         * optional and may be null for the first banner.
         */
        data class BannerStart(
            val opportunity: BannerViewOpportunity,
            override val adInfo: WildAdInfo,
            val millisecondsSinceLastBannerImpression: Long? = null,
            val sessionBannerViews: Int,
        ) : IAdsViewEvent {
            /**
             * Derived once at construction from the opportunity and the ad. Being a body property,
             * it takes no part in equals, hashCode or copy, which compare only opportunity, adInfo
             * and the two counters.
             */
            override val common: AdsViewParams = AdsViewParams(
                placement = opportunity.placementName,
                placementAdType = opportunity.adType,
                providerName = adInfo.adNetworkName,
                adUnit = adInfo.adUnitId,
                revenue = adInfo.revenue,
                mediation = adInfo.mediationId.toString(),
                opportunityId = opportunity.id.toString(),
                adType = adInfo.reportedAdType,
                creativeId = adInfo.creativeId,
            )
            /**
             * Shares the "ads:view-start" name with View.Start and CustomImpression.Start, so
             * consumers see banner starts under the same event name with a different key set.
             */
            override val name = "ads:view-start"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    putAll(adInfo.internalParams)
                    put("session_banner_views", sessionBannerViews.toString())
                    // When null, the key is left out rather than sent as zero.
                    millisecondsSinceLastBannerImpression?.let {
                        put("milliseconds_since_last_banner_impression", it.toString())
                    }
                }
        }

        data class BannerDisplay(
            val opportunity: BannerViewOpportunity,
            override val adInfo: WildAdInfo,
        ) : IAdsViewEvent {
            /**
             * Built the same way as in BannerStart; the parameters add only the ad's internal
             * params.
             */
            override val common: AdsViewParams = AdsViewParams(
                placement = opportunity.placementName,
                placementAdType = opportunity.adType,
                providerName = adInfo.adNetworkName,
                adUnit = adInfo.adUnitId,
                revenue = adInfo.revenue,
                mediation = adInfo.mediationId.toString(),
                opportunityId = opportunity.id.toString(),
                adType = adInfo.reportedAdType,
                creativeId = adInfo.creativeId,
            )
            override val name = "ads:view-display"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    putAll(adInfo.internalParams)
                }
        }
    }

    object RewardedButtonView {
        /**
         * Each rewarded-button event sends the placement and the opportunity UUID as its string
         * form; the fail event adds the error keys.
         */
        data class Opportunity(
            val placement: String,
            val opportunityId: UUID,
        ) : IAnalyticsEvent {
            override val name = "ads:rewarded-button-view-opportunity"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString(),
                )
        }

        data class Start(
            val placement: String,
            val opportunityId: UUID,
        ) : IAnalyticsEvent {
            override val name = "ads:rewarded-button-view-start"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString(),
                )
        }

        data class Fail(
            val placement: String,
            val opportunityId: UUID,
            val error: AdError,
        ) : IAnalyticsEvent {
            override val name = "ads:rewarded-button-view-fail"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                )
        }
    }

    object Banner {
        data class ViewOpportunityStart(
            val opportunity: BannerViewOpportunity,
        ) : IAnalyticsEvent {
            override val name = "ads:banner-view-opportunity-start"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                )
        }

        data class ViewOpportunityStop(
            val opportunity: BannerViewOpportunity,
        ) : IAnalyticsEvent {
            override val name = "ads:banner-view-opportunity-stop"
            /**
             * milliseconds_since_opportunity_start is computed by the opportunity when parameters
             * is read, so later reads give larger values.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                    "milliseconds_since_opportunity_start" to opportunity.millisecondsSinceStart().toString(),
                )
        }

        data class ViewOpportunityFail(
            val opportunity: BannerViewOpportunity,
            val error: AdError,
        ) : IAnalyticsEvent {
            override val name = "ads:banner-view-opportunity-fail"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                ).apply {
                    // The error's waterfallParams goes last and can override any of the four fixed
                    // keys.
                    putAll(error.waterfallParams)
                }
        }

        data class CacheSuccess(
            val opportunity: BannerViewOpportunity,
            val adInfo: WildAdInfo,
            val apsBid: ApsBidOutcome? = null,
            val layoutParams: Map<String, String> = emptyMap(),
        ) : IAnalyticsEvent {
            override val name = "ads:banner-cache-success"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                ).apply {
                    // The merge order is internal params, waterfall params, APS bid params if
                    // present, then layoutParams. A layout key therefore wins over all the others.
                    putAll(adInfo.internalParams)
                    putAll(adInfo.waterfallParams)
                    apsBid?.let { putAll(it.analyticsParams()) }
                    putAll(layoutParams)
                }
        }

        data class CacheFail(
            val opportunity: BannerViewOpportunity,
            val error: AdError,
            val apsBid: ApsBidOutcome? = null,
        ) : IAnalyticsEvent {
            override val name = "ads:banner-cache-fail"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                ).apply {
                    putAll(error.waterfallParams)
                    // APS bid params come after the waterfall params, so they win on a duplicate
                    // key; when apsBid is null nothing is added.
                    apsBid?.let { putAll(it.analyticsParams()) }
                }
        }

        /**
         * Pause and start auto-refresh send only the placement and opportunity id, so the two
         * events are told apart by their names alone.
         */
        data class PauseAutoRefresh(
            val opportunity: BannerViewOpportunity,
        ) : IAnalyticsEvent {
            override val name = "ads:banner-pause-auto-refresh"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                )
        }

        data class StartAutoRefresh(
            val opportunity: BannerViewOpportunity,
        ) : IAnalyticsEvent {
            override val name = "ads:banner-start-auto-refresh"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                )
        }
    }

    object Internal {
        data class Error(
            val source: String,
            val errorCode: String,
            val errorDescription: String,
        ) : IAnalyticsEvent {
            override val name = "ads:internal-error"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "error_source" to source,
                    "error_code" to errorCode,
                    "error_description" to errorDescription,
                    "timestamp" to System.currentTimeMillis().toString(),
                )
        }
    }

    object MemoryManagement {
        /**
         * The memory figures and flags are supplied by the caller as is; only the timestamp is
         * taken from the clock, at read time.
         */
        data class CacheCleared(
            val freeMemoryMB: Long,
            val thresholdMB: Long,
            val interstitialCleared: Boolean,
            val rewardedCleared: Boolean,
            val bannerCleared: Boolean,
            val totalAdsCleared: Int,
        ) : IAnalyticsEvent {
            override val name = "ads:cache-cleared-low-memory"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "free_memory_mb" to freeMemoryMB.toString(),
                    "memory_threshold_mb" to thresholdMB.toString(),
                    "ads_cleared_count" to totalAdsCleared.toString(),
                    "interstitial_cleared" to interstitialCleared.toString(),
                    "rewarded_cleared" to rewardedCleared.toString(),
                    "banner_cleared" to bannerCleared.toString(),
                    "timestamp" to System.currentTimeMillis().toString(),
                )
        }
    }

    object CustomImpression {
        /**
         * Prefixed onto every caller-supplied parameter key. None of the built-in keys in Start
         * begin with this prefix, so custom params cannot overwrite them.
         */
        const val CUSTOM_PARAM_PREFIX = "custom_"

        /**
         * Maps a caller-described impression to the same "ads:view-start" name used by the other
         * view starts, and includes only the fields the caller actually filled in.
         */
        data class Start(val impression: CustomAdImpression) : IAnalyticsEvent {
            override val name = "ads:view-start"
            override val parameters: Map<String, String>
                get() {
                    val map = mutableMapOf(
                        "provider" to impression.source,
                        "isRTB" to if (impression.isRtb) "1" else "0",
                    )

                    // A non-empty ad type is written under both type and placement_ad_type; an
                    // empty one leaves out both keys.
                    impression.adType.takeIf { it.isNotEmpty() }?.let {
                        map["type"] = it
                        map["placement_ad_type"] = it
                    }

                    impression.placement.takeIf { it.isNotEmpty() }?.let {
                        map["placement"] = it
                    }

                    impression.providerPlacementId.takeIf { it.isNotEmpty() }?.let {
                        map["provider_placement_id"] = it
                    }

                    // currency is sent only together with a non-null revenue, so an impression
                    // without revenue reports neither key.
                    impression.revenue?.let {
                        map["revenue"] = it.toString()
                        map["currency"] = impression.currency
                    }

                    // Each caller key is prefixed, so a param "level" with value "5" becomes
                    // "custom_level" to "5". Two caller keys cannot clash, because the source map
                    // already has distinct keys.
                    impression.params.forEach { (key, value) ->
                        map[CUSTOM_PARAM_PREFIX + key] = value
                    }

                    return map
                }
        }
    }

    object AdUnderlay {
        /**
         * Uses the same layout as View.Opportunity: three fixed keys, then analyticsParams, which
         * can override them.
         */
        data class Skipped(
            val adOpportunityParams: AdOpportunityParams,
        ) : IAnalyticsEvent {
            override val name = "ads:underlay-skipped"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement_ad_type" to adOpportunityParams.placementAdType.stringValue,
                    "placement" to adOpportunityParams.placementId,
                    "opportunity_id" to adOpportunityParams.opportunityId.toString(),
                ).apply { putAll(adOpportunityParams.analyticsParams()) }
        }
    }

}
