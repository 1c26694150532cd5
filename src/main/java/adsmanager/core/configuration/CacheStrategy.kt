/*
 * Serializable choice among serial, parallel and hybrid caching strategies.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class CacheStrategy {
    SERIAL,
    PARALLEL,
    HYBRID,
}
