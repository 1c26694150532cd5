package com.beltatia.ageassurance

/**
 * Protocol defining the contract for fetching and caching Age Assurance configuration.
 */
interface IConfigurationManager {
  /**
   * Nullable, so callers must handle having no cached configuration.
   */
  val cachedConfig: AgeAssuranceConfig?
  suspend fun fetchConfiguration(): AgeAssuranceConfig
  fun setPlayerId(playerId: String)
}
