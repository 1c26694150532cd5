/*
 * Serializable bid floor settings whose defaults give a "test" segment mapped to the floors 1.0,
 * 0.5 and 0.1.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class CorridorsBidFloorConfig(
    val corridors: Map<String, List<Double>> = mapOf("test" to listOf(1.0, 0.5, 0.1)),
    val segment: String = "test",
    val optimizeStartIndex: Boolean = false,
)
