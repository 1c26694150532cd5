/*
 * Banner ad settings read from JSON by Gson, which fills each property from the key named in its
 * @SerializedName annotation. Every value is nullable, so a key missing from the payload leaves
 * that property null and callers must supply their own default.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * Statuses stay raw strings rather than booleans, and ignoreStopRotation is filled from the key
 * status_ignoring_stop_rotation despite its shorter name.
 */
data class ConfigurationBanner(@SerializedName("status")
                                        val status: String?,
                                        @SerializedName("status_for_paying_users")
                                        val statusForPayingUser: String?,
                                        @SerializedName("status_first_session")
                                        val statusFirstSession: String?,
                                        @SerializedName("status_ignoring_stop_rotation")
                                        val ignoreStopRotation: String?,
                                        @SerializedName("cache_timeout_in_milliseconds")
                                        val cacheTimeoutInMilliseconds: Int?,
                                        @SerializedName("max_cache_retries")
                                        val maxCacheRetries: Int?,
                                        @SerializedName("time_between_reloads_in_milliseconds")
                                        val timeBetweenReloadsInMilliseconds: Int?
)
