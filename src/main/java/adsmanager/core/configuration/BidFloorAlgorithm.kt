/*
 * Serializable choice between the corridors and dynamic bid-floor algorithms.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class BidFloorAlgorithm {
    CORRIDORS,
    DYNAMIC,
}
