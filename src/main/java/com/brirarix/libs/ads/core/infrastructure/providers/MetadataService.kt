/*
 * Source of the provider descriptions that ProviderFactory turns into live instances.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

interface MetadataService {
    fun getProvidersDescription(): List<ProviderDescription>
}
