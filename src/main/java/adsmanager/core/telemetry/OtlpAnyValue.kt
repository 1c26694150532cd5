/*
 * Wraps an attribute value for serialization, supporting only string content.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpAnyValue(val stringValue: String)
