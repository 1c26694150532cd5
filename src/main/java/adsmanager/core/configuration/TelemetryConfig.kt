/*
 * Holds telemetry settings as one immutable serializable value, grouping switches and tuning
 * numbers for metrics, detail sampling, spooling, events, init events and Firebase breadcrumbs,
 * each with a default.
 */
package adsmanager.core.configuration

import adsmanager.core.analytics.FirebaseBreadcrumbs
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization fills any field missing from the
 * input with it, so a partial config still decodes.
 */
@Serializable
data class TelemetryConfig(
    val enabled: Boolean = true,
    val collectorUrl: String = "https://telemetry-collector.example",
    val flushIntervalMs: Long = 60_000,
    val maxSeriesPerSession: Int = 64,

    val detailEnabled: Boolean = true,
    val detailSamplingRate: Double = 0.1,

    val spoolEnabled: Boolean = false,
    val spoolMaxAgeHours: Int = 72,

    val eventsEnabled: Boolean = true,
    val eventSamplingRate: Double = 0.0,

    val initEventsEnabled: Boolean = true,

    val firebaseBreadcrumbsEnabled: Boolean = true,
    val firebaseBreadcrumbEvents: List<String> = FirebaseBreadcrumbs.DEFAULT_EVENTS,
)
