/*
 * Holds the ads configuration that Gson parses from a JSON body. Each property is bound to its
 * snake_case key through @SerializedName, and each nested section is parsed into its own
 * ConfigurationResponse type.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable because any key may be missing from the JSON. Gson then leaves that
 * property null, so callers must check each value before using it.
 */
data class ConfigurationResponse(
    @SerializedName("ads_enabled")
    val adsEnabled: Boolean?,

    @SerializedName("test_mode_status")
    val testModeStatus: String?,

    @SerializedName("publisher_id")
    val publisherId: String?,

    @SerializedName("application_id")
    val applicationId: String?,

    @SerializedName("sdk_provider")
    val sdkProvider: String?,

    @SerializedName("sdk_version")
    val sdkVersion: String?,

    @SerializedName("platform")
    val platform: String?,

    @SerializedName("media_types")
    val mediaTypes: ConfigurationResponseMediaTypes?,

    @SerializedName("providers")
    val providers: List<ConfigurationResponseProviders>?,

    @SerializedName("waterfalls")
    val waterfalls: ConfigurationResponseWaterfalls?,

    @SerializedName("real_time_bidding")
    val realTimeBidding: ConfigurationResponseRealTimeBidding?,

    @SerializedName("crosspromo")
    val crosspromo: ConfigurationResponseCrosspromo?,

    @SerializedName("sdk_logging_configuration")
    val sdkLogginConfiguration: ConfigurationResponseSdkLogging?
)
