/*
 * Declares the internal contract for getting configuration objects by class, either fetched or
 * read from a cache, and for setting request parameters, metadata and the player id.
 */
package adsmanager.core.configuration

import adsmanager.core.api.IWildAdsMetadata

/**
 * Interface for configuration manager
 */
internal interface IConfigurationManager {
    suspend fun <T : Any> fetchConfig(type: Class<T>): T
    fun setConfigParams(params: Map<String, String>)
    fun setMetadata(metadata: IWildAdsMetadata)
    fun updatePlayerId(playerId: String)
    suspend fun <T : Any> getCachedConfig(type: Class<T>): T?
    suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        preCacheConfigs: List<Class<*>> = emptyList()
    )
}
