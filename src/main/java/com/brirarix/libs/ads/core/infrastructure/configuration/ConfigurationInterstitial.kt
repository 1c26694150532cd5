/*
 * Interstitial ad settings parsed from JSON by Gson, each property filled from the key in its
 * @SerializedName annotation. Every field is nullable, so a missing key gives null and no default
 * is applied here.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * Timing values are integer milliseconds, so a cache_timeout_in_milliseconds of 5000 means five
 * seconds. Statuses stay raw strings, and the impression cap and minimum interval are not
 * range-checked, so zero or negative values pass through as given.
 */
data class ConfigurationInterstitial(@SerializedName("status")
                                              val status: String?,
                                              @SerializedName("status_for_paying_users")
                                              val statusForPayingUsers: String?,
                                              @SerializedName("status_first_session")
                                              val statusFirstSession: String?,
                                              @SerializedName("max_cache_retries")
                                              val maxCacheRetries: Int?,
                                              @SerializedName("cache_timeout_in_milliseconds")
                                              val cacheTimeoutInMilliseconds: Int?,
                                              @SerializedName("min_interval_in_milliseconds")
                                              val minIntervalInMilliseconds: Int?,
                                              @SerializedName("max_impressions_per_session")
                                              val maxImpressionsPerSession: Int?
)
