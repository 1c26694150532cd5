/*
 * Rewarded-video settings that Gson reads from the configuration JSON using the snake_case keys;
 * every field is nullable, so a missing key leaves that field null.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationRewardedVideo(
    @SerializedName("status") val status: String?,
    @SerializedName("status_for_paying_users") val statusForPayingUser: String?,
    @SerializedName("status_first_session") val statusFirstSession: String?,
    @SerializedName("cache_timeout_in_milliseconds") val cacheTimeoutInMilliseconds: Int?,
    @SerializedName("max_cache_retries") val maxCacheRetries: Int?
)
