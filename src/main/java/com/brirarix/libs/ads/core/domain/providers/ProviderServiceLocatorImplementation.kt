/*
 * Serves providers from a map keyed by provider id.
 */
package com.brirarix.libs.ads.core.domain.providers

import com.brirarix.libs.ads.core.domain.configuration.AdsConfig

class ProviderServiceLocatorImplementation(
  private val providers: Map<String, ProviderService>,
  private val adsConfig: AdsConfig
) : ProviderServiceLocator {

  override fun getAll() = providers.values.toList()

  /**
   * A provider counts as initialized when the config has placements for its key; with keys a and b
   * and placements only for b, just b's service is returned.
   */
  override fun getAllInitialized() : List<ProviderService> {
    return providers
      .filter { adsConfig.hasPlacements(it.key) }
      .values
      .toList()
  }
}
