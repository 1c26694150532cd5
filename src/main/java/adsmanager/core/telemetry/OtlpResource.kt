/*
 * Serializable wrapper that holds only a list of attributes.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpResource(
    val attributes: List<OtlpAttribute>
)
