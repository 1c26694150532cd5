/*
 * Serializable wrapper that carries a list of OtlpMetric values in a single metrics field.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpScopeMetrics(val metrics: List<OtlpMetric>)
