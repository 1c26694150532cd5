/*
 * Serializable holder pairing one OtlpResource with its OtlpScopeMetrics list; this one is public.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpResourceMetrics(
    val resource: OtlpResource,
    val scopeMetrics: List<OtlpScopeMetrics>,
)
