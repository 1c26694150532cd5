/*
 * Serializable request wrapper that carries a list of resource-level metric groups.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpMetricsRequest(val resourceMetrics: List<OtlpResourceMetrics>)
