package adsmanager.core.telemetry

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.TelemetryConfig
import adsmanager.core.utils.WildLogger
import java.net.URI
import java.net.URISyntaxException

/**
 * Validates and clamps the server-served [TelemetryConfig].
 *
 * Each field is checked independently against its allowed range; an invalid value is replaced
 * with the default and reported as a `config.invalid` event.
 */
internal object TelemetryConfigValidator {

    /**
     * Built from the no-arg constructor, so each rejected field falls back to its own declared
     * default.
     */
    private val DEFAULTS = TelemetryConfig()

    /**
     * Returns a copy of [served] with every out-of-range field clamped to its default.
     * `collectorUrl` must be an HTTPS origin: a trailing `/` is stripped, then anything still not
     * a clean https origin (non-https scheme, missing host, query, fragment, or malformed) is
     * replaced with the default.
     */
    fun resolve(served: TelemetryConfig, reporter: IAnalyticsReporter?): TelemetryConfig {
        // Every check reads the served value but writes into resolved, so one bad field never
        // affects another.
        var resolved = served

        // collectorUrl: must be an https origin once a trailing slash is stripped.
        val endpoint = served.collectorUrl.trimEnd('/')
        resolved = if (isHttpsOrigin(endpoint)) {
            resolved.copy(collectorUrl = endpoint)
        } else {
            // Reports the untrimmed served value.
            report(reporter, field = "telemetryConfig.collectorUrl", served.collectorUrl, reason = "not_an_https_url")
            resolved.copy(collectorUrl = DEFAULTS.collectorUrl)
        }

        // flushIntervalMs: outside [10_000, 300_000] falls back to the default.
        if (served.flushIntervalMs !in 10_000L..300_000L) {
            // The reported value is the served one, taken before the fallback.
            report(
                reporter,
                field = "telemetryConfig.flushIntervalMs",
                served.flushIntervalMs.toString(),
                reason = "out_of_range_10s_to_5min",
            )
            resolved = resolved.copy(flushIntervalMs = DEFAULTS.flushIntervalMs)
        }

        // maxSeriesPerSession: outside [4, 256] falls back to the default.
        if (served.maxSeriesPerSession !in 4..256) {
            report(
                reporter,
                field = "telemetryConfig.maxSeriesPerSession",
                served.maxSeriesPerSession.toString(),
                reason = "out_of_range_4_to_256",
            )
            resolved = resolved.copy(maxSeriesPerSession = DEFAULTS.maxSeriesPerSession)
        }

        // detailSamplingRate: outside [0, 1] (or NaN) falls back to the default.
        if (served.detailSamplingRate !in 0.0..1.0 || served.detailSamplingRate.isNaN()) {
            report(
                reporter,
                field = "telemetryConfig.detailSamplingRate",
                served.detailSamplingRate.toString(),
                reason = "out_of_range_0_to_1",
            )
            resolved = resolved.copy(detailSamplingRate = DEFAULTS.detailSamplingRate)
        }

        // eventSamplingRate: outside [0, 1] (or NaN) falls back to the default.
        if (served.eventSamplingRate !in 0.0..1.0 || served.eventSamplingRate.isNaN()) {
            report(
                reporter,
                field = "telemetryConfig.eventSamplingRate",
                served.eventSamplingRate.toString(),
                reason = "out_of_range_0_to_1",
            )
            resolved = resolved.copy(eventSamplingRate = DEFAULTS.eventSamplingRate)
        }

        // spoolMaxAgeHours: outside [1, 336] falls back to the default.
        if (served.spoolMaxAgeHours !in 1..336) {
            report(
                reporter,
                field = "telemetryConfig.spoolMaxAgeHours",
                served.spoolMaxAgeHours.toString(),
                reason = "out_of_range_1_to_336",
            )
            resolved = resolved.copy(spoolMaxAgeHours = DEFAULTS.spoolMaxAgeHours)
        }

        return resolved
    }

    /** True iff [url] parses as an `https` URI with a host and no query or fragment. */
    private fun isHttpsOrigin(url: String): Boolean {
        // Malformed input yields false instead of propagating URISyntaxException.
        val parsed = try {
            URI(url)
        } catch (e: URISyntaxException) {
            return false
        }
        return parsed.scheme == "https" &&
            parsed.host.isNullOrEmpty().not() &&
            parsed.rawQuery == null &&
            parsed.rawFragment == null
    }

    /**
     * Always logs at ERROR, even when reporter is null.
     */
    private fun report(reporter: IAnalyticsReporter?, field: String, value: String, reason: String) {
        WildLogger.log(
            "[Config] invalid config; clamping to a safe value field=$field value=$value reason=$reason",
            LogLevel.ERROR,
        )
        reporter?.configInvalid("", field, value, reason)
    }
}
