/*
 * Pairs a key with its string-only value as one serializable attribute.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpAttribute(val key: String, val value: OtlpAnyValue)
