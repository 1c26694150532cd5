/*
 * Holds eCPM multipliers for ad networks and creatives, lazily turning configured network names
 * into an AdNetwork map; lookups return 1.0 when nothing applies.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork
import kotlinx.serialization.Serializable

@Serializable
data class EcpmMultiplierConfig(
    val creativeIdsBoostMultiplier: Double = 1.0,
    val nullCreativeIdsBoostMultiplier: Double = 1.0,
    val networks: Map<String, Double> = emptyMap(),
) {

  /**
   * Names that resolve to UNKNOWN are dropped, and if two names resolve to the same network, the
   * later entry wins.
   */
  private val resolvedNetworks: Map<AdNetwork, Double> by lazy {
    networks
        .mapKeys { (network, _) -> AdNetwork.fromString(network) }
        .filterKeys { it != AdNetwork.UNKNOWN }
        .mapValues { (_, multiplier) -> sanitizeScoreMultiplier(multiplier) }
  }

  fun networkMultipliers(): Map<AdNetwork, Double> = resolvedNetworks

  fun multiplierFor(adNetwork: AdNetwork): Double =
      resolvedNetworks[adNetwork] ?: 1.0

  fun creativeMultiplierFor(
      creativeId: String?,
      boostedIds: Set<String>,
  ): Double {
    return when {
      !creativeId.isNullOrEmpty() && creativeId in boostedIds ->
          sanitizeScoreMultiplier(creativeIdsBoostMultiplier)
      // A null or empty creative id gets this multiplier only when the boost set is non-empty;
      // otherwise it gets 1.0.
      creativeId.isNullOrEmpty() && boostedIds.isNotEmpty() ->
          sanitizeScoreMultiplier(nullCreativeIdsBoostMultiplier)
      else -> 1.0
    }
  }
}
