package com.beltatia.ageassurance

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the "age-assurance" scope from the platform's Configuration API
 * (`battletanks.ageassurance.config.url`) for the player and environment; the last config is
 * cached until the player changes.
 */
class ConfigurationManager(
    @Volatile private var playerId: String,
    private val environment: PlatformEnvironment,
) : IConfigurationManager {
    @Volatile
    override var cachedConfig: AgeAssuranceConfig? = null
        private set

    override suspend fun fetchConfiguration(): AgeAssuranceConfig = withContext(Dispatchers.IO) {
        val base = System.getProperty("battletanks.ageassurance.config.url", "https://configuration-api.example/v1/configurations")
        val url = "$base?scopes=$SCOPE&environment=${environment.value}&playerId=${URLEncoder.encode(playerId, "UTF-8")}"
        val scope = try {
            getJson(url).getAsJsonObject("configurations")?.getAsJsonObject(SCOPE)
        } catch (e: Exception) {
            throw ConfigurationException("Configuration request failed: ${e.message}", e)
        } ?: throw ConfigurationException("Configuration answer has no $SCOPE scope")
        AgeAssuranceConfig(
            forceAdIdSwap = scope.get("forceAdIdSwap")?.asBoolean ?: false,
            skipAgeCheck = scope.get("skipAgeCheck")?.asBoolean ?: false,
            regionAllowlist = scope.getAsJsonArray("regionAllowlist")?.map {
                val region = it.asJsonObject
                Region(region.string("country") ?: "", region.string("region"))
            }.orEmpty(),
        ).also { cachedConfig = it }
    }

    override fun setPlayerId(playerId: String) {
        if (playerId != this.playerId) cachedConfig = null
        this.playerId = playerId
    }

    private companion object {
        const val SCOPE = "age-assurance"
    }
}
