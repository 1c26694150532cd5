/*
 * The shape of a list of ad providers, each with a display name, a short id and a class name.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

data class ProviderDescription(val name: String, val short_id: String, val classname: String)

data class ProvidersResource(val providers: List<ProviderDescription>)
