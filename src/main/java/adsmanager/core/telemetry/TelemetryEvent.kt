/*
 * Maps analytics event names onto telemetry metrics. forAnalyticsEvent finds the entry for an
 * incoming analytics event, tagFor turns each listed param into a bounded dimension, and fixedTags
 * are added whatever the params hold. Entries can share a metric. VIEW_ATTEMPT and
 * BANNER_VIEW_ATTEMPT both count view_attempt, with the banner entry fixing placement_ad_type to
 * "banner". Both init entries feed wildlife.ads.sdk.init and name a duration param that is
 * recorded in a companion histogram.
 */
package adsmanager.core.telemetry

import adsmanager.core.api.AdNetwork

/**
 * The ads lifecycle events that telemetry mirrors from analytics events,
 * looked up by their analytics event name.
 */
internal enum class TelemetryEvent(
    /** The AnalyticsEvent name being mirrored. */
    val analyticsEventName: String,
    val metric: String,
    /** analytics param keys that become bounded dimensions, e.g. "type". */
    val tagParams: List<String>,
    /** Dimensions fixed regardless of the event's params. */
    val fixedTags: List<TelemetryTag> = emptyList(),
    /** Duration param to record as a companion histogram, e.g. "initialization_duration". */
    val durationParam: String? = null,
    val durationMetric: String? = null,
) {
    VIEW_ATTEMPT(
        analyticsEventName = "ads:view-attempt",
        metric = "wildlife.ads.sdk.view_attempt",
        tagParams = listOf("placement_ad_type"),
    ),
    BANNER_VIEW_ATTEMPT(
        analyticsEventName = "ads:banner-view-opportunity-start",
        metric = "wildlife.ads.sdk.view_attempt",
        tagParams = emptyList(),
        fixedTags = listOf(TelemetryTag("placement_ad_type", "banner")),
    ),
    VIEW_START(
        analyticsEventName = "ads:view-start",
        metric = "wildlife.ads.sdk.view_start",
        tagParams = listOf("placement_ad_type", "type", "provider"),
    ),

    INIT_SUCCESS(
        analyticsEventName = "ads:initialization-success",
        metric = "wildlife.ads.sdk.init",
        tagParams = emptyList(),
        fixedTags = listOf(
            TelemetryTag("failure_reason", "none"),
        ),
        durationParam = "initialization_duration",
        durationMetric = "wildlife.ads.sdk.init.duration_ms",
    ),
    INIT_FAIL(
        analyticsEventName = "ads:initialization-fail",
        metric = "wildlife.ads.sdk.init",
        tagParams = listOf("failure_reason"),
        durationParam = "initialization_duration",
        durationMetric = "wildlife.ads.sdk.init.duration_ms",
    ),
    ;

    /**
     * True only for the two init entries, which are also the only entries that have a
     * durationParam and a durationMetric.
     */
    val isInitEvent: Boolean get() = this == INIT_SUCCESS || this == INIT_FAIL

    /**
     * Known keys are renamed, with provider becoming ad_network and type becoming ad_type, and
     * their values are checked against an allowed set. Any other key keeps its own name, and both
     * the key and the value go through TelemetryTags.value without an allowed set.
     */
    fun tagFor(paramKey: String, rawValue: String): TelemetryTag = when (paramKey) {
        "provider" -> TelemetryTag("ad_network", TelemetryTags.value(AdNetwork.fromString(rawValue).rawValue))
        "type" -> TelemetryTag("ad_type", TelemetryTags.value(rawValue, TelemetryTags.AD_TYPES))
        "placement_ad_type" -> TelemetryTag("placement_ad_type", TelemetryTags.value(rawValue, TelemetryTags.AD_TYPES))
        "failure_reason" -> TelemetryTag("failure_reason", TelemetryTags.value(rawValue, TelemetryTags.INIT_FAILURE_REASONS))
        else -> TelemetryTag(TelemetryTags.value(paramKey), TelemetryTags.value(rawValue))
    }

    companion object {
        /**
         * Built once from entries. The names are all distinct, so each one maps to exactly one
         * entry, and an unknown name yields null.
         */
        private val byName = entries.associateBy { it.analyticsEventName }
        fun forAnalyticsEvent(name: String): TelemetryEvent? = byName[name]
    }
}
