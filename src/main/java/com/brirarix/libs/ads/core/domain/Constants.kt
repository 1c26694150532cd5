/*
 * Gathers default timeouts, reload intervals, hosts and limits as compile-time constants in a
 * companion object, read as Constants.NAME.
 */
package com.brirarix.libs.ads.core.domain

class Constants {
    companion object {
        const val DEFAULT_TIMEOUT_IN_MILLIS: Int = 60000 // 1 min

        /**
         * 1000 * 60 * 30 = 1,800,000 ms, folded at compile time.
         */
        const val DEFAULT_AUCTION_EXPIRATION_IN_MILLISECONDS: Int = 1000 * 60 * 30 // 30min

        /**
         * This one is a Long, unlike the Int millisecond timeouts.
         */
        const val DEFAULT_HTTP_TIMEOUT_IN_MILLIS: Long = 15000L // 15 seconds

        /**
         * This value is in seconds, while the other intervals here are in milliseconds.
         */
        const val DEFAULT_CONFIGURATION_RELOAD_IN_SECONDS: Int = 600 // 10 minutes

        const val DEFAULT_BANNER_RELOAD_TIME_IN_MILLIS: Int = 30000 // 30 seconds

        const val DEFAULT_CADS_HOST: String = "cads.adnetwork.example:443"

        const val DEFAULT_EXCHANGE_HOST: String = "exchange.adnetwork.example:443"

        const val EXCHANGE_GDPR_GRANTED_VALUE: Int = 3

        const val EXCHANGE_GDPR_NOT_GRANTED_VALUE: Int = 4

        const val MIN_INTERVAL_BETWEEN_VIEW_REQUESTS_IN_MILLIS = 5000

        const val DEFAULT_SDK_PROVIDER = "brirarix"

        const val CONFIG_REPO_CAPACITY: Int = 2

        const val DEFAULT_CACHE_MAX_RETRIES: Int = 0

        const val DEFAULT_MAX_INTERSTITIALS_IMPRESSIONS_PER_SESSION: Int = 100

        const val LOGCAT_MAX_CHARS: Int = 4000
    }

}
