package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Fallback strategies for caching ads for screen in case of failure.
 * @param NONE No fallback, no interstitial shown
 * @param LAST_IMPRESSION Will fall back to the last interstitial shown for the screen with the same placement type
 * @param LAST_CACHED Will fall back to the last ad cached for as a fallback for the screen with the same placement type
 * @param LAST_IMPRESSION_ANY_TYPE Will fall back to the last interstitial cached for the screen even if is a different placement type
 */
@Serializable
enum class PreviousSessionFallback {
    /**
     * kotlinx.serialization encodes these constants by name, so renaming or removing one stops
     * existing serialized configurations that use it from decoding.
     */
    NONE,
    LAST_IMPRESSION,
    LAST_CACHED,
    LAST_IMPRESSION_ANY_TYPE,
}
