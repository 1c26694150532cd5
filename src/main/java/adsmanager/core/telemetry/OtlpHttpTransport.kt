/*
 * Sends OTLP JSON for metrics and logs by POSTing it to a collector path, and a system property,
 * if set, overrides the base URL the caller gives. Each response status is mapped to delivered,
 * retryable or rejected, and any thrown error is also treated as retryable.
 */
package adsmanager.core.telemetry

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts OTLP JSON to a collector over HTTP with OkHttp. */
class OtlpHttpTransport(
    private val clientProvider: () -> OkHttpClient = { defaultClient },
) : TelemetryTransport {

    // When the property is set it replaces collectorUrl entirely, so a base "X" becomes
    // "X/v1/metrics".
    override fun postMetrics(collectorUrl: String, json: String): TelemetryExportResult =
        post("${System.getProperty("battletanks.wildads.telemetry.url", collectorUrl)}/v1/metrics", json)

    override fun postLogs(collectorUrl: String, json: String): TelemetryExportResult =
        post("${System.getProperty("battletanks.wildads.telemetry.url", collectorUrl)}/v1/logs", json)

    private fun post(url: String, json: String): TelemetryExportResult {
        return try {
            val body = json.toByteArray(Charsets.UTF_8).toRequestBody(JSON)
            val request = Request.Builder().url(url).post(body).build()
            // The use block closes the response after classify reads only the status code.
            clientProvider().newCall(request).execute().use { classify(it.code) }
        } catch (t: Throwable) {
            WildLogger.log(
                "[Analytics] telemetry flush failed reason=${t.javaClass.simpleName}",
                LogLevel.DEBUG,
            )
            TelemetryExportResult.Retryable
        }
    }

    private fun classify(code: Int): TelemetryExportResult = when {
        code in 200..299 -> TelemetryExportResult.Delivered
        // For example, 503 is deferred and logged at DEBUG, while 400 falls to else and becomes
        // Rejected(400).
        code in RETRYABLE_STATUSES -> {
            WildLogger.log("[Analytics] telemetry flush deferred status=$code", LogLevel.DEBUG)
            TelemetryExportResult.Retryable
        }
        else -> {
            WildLogger.log("[Analytics] telemetry flush rejected status=$code", LogLevel.WARNING)
            TelemetryExportResult.Rejected(code)
        }
    }

    companion object {
        val RETRYABLE_STATUSES: Set<Int> = setOf(429, 502, 503, 504)

        private val JSON = "application/json".toMediaType()
        /**
         * The client is built on first use and shared by every instance that keeps the default
         * provider.
         */
        private val defaultClient by lazy {
            OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
        }
    }
}
