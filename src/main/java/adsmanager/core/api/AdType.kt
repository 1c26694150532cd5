/*
 * Defines the three ad formats, each with an integer code and a string form, plus lenient parsers
 * for both. Input that is not recognised falls back to INTERSTITIAL rather than failing.
 * Serialization goes through AdTypeSerializer.
 */
package adsmanager.core.api

import kotlinx.serialization.Serializable

@Serializable(with = AdTypeSerializer::class)
enum class AdType(val rawValue: Int) {
    INTERSTITIAL(0),
    REWARDED(1),
    BANNER(2);

    val stringValue: String
        get() = when (this) {
            INTERSTITIAL -> "interstitial"
            REWARDED -> "rewardedVideo"
            BANNER -> "banner"
        }

    companion object {
        /**
         * Case-insensitive, and accepts both "rewarded" and stringValue's "rewardedVideo". For
         * example, "Banner" gives BANNER and "native" gives INTERSTITIAL.
         */
        fun withValue(value: String): AdType = when (value.lowercase()) {
            "interstitial" -> INTERSTITIAL
            "rewarded", "rewardedvideo" -> REWARDED
            "banner" -> BANNER
            else -> INTERSTITIAL
        }

        /**
         * A code with no entry, for example 5, returns INTERSTITIAL.
         */
        fun fromRawValue(i: Int): AdType =
            entries.find { it.rawValue == i }
                ?: INTERSTITIAL

        fun getAllStringValues(): List<String> = entries.map { it.stringValue }
    }

}
