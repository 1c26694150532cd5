package adsmanager.core.configuration

import adsmanager.core.api.IWildAdsMetadata

/**
 * Interface for configuration manager
 */
internal interface IConfigurationManager {
    /**
     * Both reads return a nullable result, so callers must supply their own fallback.
     */
    suspend fun <T> fetchConfig(type: Class<T>): T?
    fun setConfigParams(params: Map<String, String>)
    fun setMetadata(metadata: IWildAdsMetadata)
    fun updatePlayerId(playerId: String)
    suspend fun <T> getCachedConfig(type: Class<T>): T?
    suspend fun initialize(
        baseUrl: String,
        token: String,
        sdkVersion: String,
        bodyClasses: List<Class<*>> = emptyList()
    )
}
