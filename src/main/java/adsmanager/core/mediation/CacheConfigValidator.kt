package adsmanager.core.mediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.utils.WildLogger

/**
 * Resolves and validates the cache configuration for a mediation.
 *
 * A strategy the mediation does not support resolves to PARALLEL; when that strategy
 * was served, the invalid config is logged as an error and reported to analytics.
 *
 * For HYBRID, the load knobs ([CacheConfig.maxParallelLoads] and
 * [CacheConfig.serialInitialLoadCount]) are clamped back to their defaults when out of
 * range, and every clamp is reported the same way.
 */
object CacheConfigValidator {

    /**
     * Returns the validated [CacheConfig] for [adsConfig]. When the configured strategy
     * is unsupported by the serving mediation it resolves to PARALLEL.
     */
    fun resolve(
        adsConfig: WildAdsConfig,
        capabilities: MediationLoadCapabilities,
        mediationId: MediationId,
        analytics: IAnalyticsReporter,
    ): CacheConfig {
        val cacheConfig = adsConfig.effectiveCacheConfig()
        val strategyServed = cacheConfig.isStrategyServed()
        val supported = capabilities.supportedStrategies
        val resolved = if (cacheConfig.strategy in supported) {
            cacheConfig
        } else {
            val mediation = mediationId.toString()
            if (strategyServed) {
                // A served strategy this mediation can't run is an invalid config: log and report it.
                WildLogger.log(
                    "[Config] invalid config; falling back to PARALLEL" +
                        " mediation=$mediation" +
                        " cacheConfig.strategy=${cacheConfig.strategy}" +
                        " supported=$supported",
                    LogLevel.ERROR,
                )
                // The reason is built from the lowercased mediation name.
                analytics.configInvalid(
                    mediation = mediation,
                    field = "cacheConfig.strategy",
                    value = cacheConfig.strategy.toString(),
                    reason = "${mediation.lowercase()}_supports_parallel_load_only",
                )
            } else {
                // The strategy was not served here, so the fallback is expected: it logs at INFO
                // and reports nothing to analytics.
                WildLogger.log("[Config] mediation does not support this load strategy; it resolves to PARALLEL" +
                    " mediation=$mediation strategy=${cacheConfig.strategy}", LogLevel.INFO)
            }
            cacheConfig
                .withStrategy(CacheStrategy.PARALLEL)
        }
        // Only HYBRID gets its knobs checked. A config that fell back above is PARALLEL by now, so
        // its knobs pass through unchanged.
        return if (resolved.strategy == CacheStrategy.HYBRID) {
            coerceLoadKnobs(resolved, mediationId, analytics)
        } else {
            resolved
        }
    }

    /**
     * Clamps hybrid's load knobs to usable values, falling back to [CacheConfig]'s
     * defaults. Every clamp is logged and reported.
     */
    private fun coerceLoadKnobs(
        config: CacheConfig,
        mediationId: MediationId,
        analytics: IAnalyticsReporter,
    ): CacheConfig {
        // The two knobs are checked separately, so both can be clamped in one call, and each clamp
        // is reported on its own.
        var coerced = config
        // Zero is accepted; only negative values fall back.
        if (coerced.maxParallelLoads < 0) {
            reportInvalidKnob(
                mediationId, analytics,
                field = "cacheConfig.maxParallelLoads",
                value = coerced.maxParallelLoads.toString(),
                reason = "must_be_non_negative",
            )
            // The default is read from a fresh CacheConfig(). For example, maxParallelLoads = -3
            // is reported with value "-3" and then replaced by that default.
            coerced = coerced.copy(maxParallelLoads = CacheConfig().maxParallelLoads)
        }
        // -1 is allowed, so only values below it are invalid.
        if (coerced.serialInitialLoadCount < -1) {
            reportInvalidKnob(
                mediationId, analytics,
                field = "cacheConfig.serialInitialLoadCount",
                value = coerced.serialInitialLoadCount.toString(),
                reason = "must_be_at_least_minus_one",
            )
            coerced = coerced.copy(
                serialInitialLoadCount = CacheConfig().serialInitialLoadCount
            )
        }
        return coerced
    }

    private fun reportInvalidKnob(
        mediationId: MediationId,
        analytics: IAnalyticsReporter,
        field: String,
        value: String,
        reason: String,
    ) {
        val mediation = mediationId.toString()
        WildLogger.log(
            "[Config] invalid config; clamping to a safe value" +
                " mediation=$mediation" +
                " field=$field" +
                " value=$value" +
                " reason=$reason",
            LogLevel.ERROR,
        )
        // This runs once per clamped field, alongside the ERROR log.
        analytics.configInvalid(mediation, field, value, reason)
    }
}
