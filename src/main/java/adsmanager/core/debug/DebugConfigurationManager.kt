/*
 * Wraps a configuration manager so that fetching a config can be made to fail while debugging,
 * while every other call passes straight through to the wrapped instance.
 */
package adsmanager.core.debug

import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.IConfigurationManager

/**
 * Decorates an [IConfigurationManager] to inject debug-induced config errors when
 * [SdkDebugHooks.forceConfigError] is on.
 */
internal class DebugConfigurationManager(private val delegate: IConfigurationManager) :
    IConfigurationManager {

    override suspend fun <T : Any> fetchConfig(clazz: Class<T>): T {
        // When SdkDebugHooks.forceConfigError is set, this throws ConfigError.NetworkError before
        // the delegate is reached.
        SdkDebugHooks.maybeThrowForcedConfigError()
        return delegate.fetchConfig(clazz)
    }

    /**
     * Cached reads skip the forced-error check, so they keep working while config errors are
     * forced.
     */
    override suspend fun <T : Any> getCachedConfig(clazz: Class<T>): T? = delegate.getCachedConfig(clazz)

    override suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        preCacheConfigs: List<Class<*>>
    ) = delegate.initialize(projectId, environment, playerId, preCacheConfigs)

    override fun setConfigParams(params: Map<String, String>) = delegate.setConfigParams(params)

    override fun setMetadata(metadata: IWildAdsMetadata) =
        delegate.setMetadata(metadata)

    override fun updatePlayerId(playerId: String) = delegate.updatePlayerId(playerId)
}
