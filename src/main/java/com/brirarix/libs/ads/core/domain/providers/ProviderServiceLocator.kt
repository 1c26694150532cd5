/*
 * Gives access to every registered ad provider, or only to those counted as initialized.
 */
package com.brirarix.libs.ads.core.domain.providers

interface ProviderServiceLocator {
  fun getAll(): List<ProviderService>
  fun getAllInitialized(): List<ProviderService>
}
