/*
 * Stores an AdsConfig as JSON in SharedPreferences under a key equal to the SDK version string,
 * and reads it back. A later store for the same version overwrites the earlier one. Reading a
 * missing, empty or undecodable entry yields AdsConfig.disabledConfig() instead of an exception.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import android.content.SharedPreferences

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigFallbackRepo
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

class AdsConfigLocalDiskFallback(
        private val preferences: SharedPreferences
) : AdsConfigFallbackRepo {

    private var gson = Gson()
    private val log = Logger(this, LoggingPackage.CONFIG)

    override fun store(sdkVersion: String, adsConfig: AdsConfig) {
        val adsConfigStr = gson.toJson(adsConfig)
        // apply commits to the in-memory preferences at once and writes to disk in the background,
        // so a get right after store sees the new value.
        preferences
                .edit()
                .putString(sdkVersion, adsConfigStr)
                .apply()
    }

    override fun get(sdkVersion: String): AdsConfig {
        val storedConfigJson = preferences.getString(sdkVersion, "")
        // A key that was never stored returns the "" default, so it takes the disabled branch just
        // like a null.
        return if (storedConfigJson != null && storedConfigJson.isNotEmpty()) {
            try {
                gson.fromJson(storedConfigJson, AdsConfig::class.java)

            } catch (throwable: Throwable) {
                // Any decode failure is logged with the sdkVersion and swallowed, so callers never
                // see the exception.
                log.error(
                        "error decoding saved adsconfig",
                        map = mapOf(
                                "type" to LogType.EXCHANGE,
                                "sdkVersion" to sdkVersion
                        ),
                        error = throwable
                )
                AdsConfig.disabledConfig()
            }
        } else {
            AdsConfig.disabledConfig()
        }

    }

}
