package adsmanager.core.mediation

import adsmanager.core.configuration.CacheConfig
import kotlin.math.min

/**
 * Retry/backoff schedule of the Hybrid strategy.
 *
 * The counter is the number of failures for the unit. Cooldown schedule:
 *  - 1st to [CacheConfig.hybridImmediateRetryWindow]th failure → fixed wait
 *    (`hybridFixedRetryDelayMs <= 0` means retry immediately),
 *  - from the [CacheConfig.hybridImmediateRetryWindow] + 1 failure → exponential backoff
 *    (`2^(n - window - 1) × hybridRetryBaseDelayMs` milliseconds, exponent capped at 30,
 *    result capped at `hybridRetryMaxDelayMs`).
 *
 * Network errors skip the fixed wait inside the immediate window when
 * [CacheConfig.hybridNetworkErrorSkipsFixedDelay] is set.
 */
internal class HybridRetryPolicy(private val cacheConfig: CacheConfig) {

    /**
     * Example: window 2, base 1000, max 60000 gives 3rd failure 1000 ms, 4th 2000 ms, 5th 4000 ms,
     * capped at 60000 ms.
     */
    fun nextCooldownMs(retryCount: Int, isNetworkError: Boolean): Long {
        val immediateWindow = cacheConfig.hybridImmediateRetryWindow
        // Counts at or below the window, including 0, all get the fixed wait.
        if (retryCount <= immediateWindow) {
            val fixed = cacheConfig.hybridFixedRetryDelayMs
            // A negative fixed delay is treated as an immediate retry.
            return if (fixed < 0 || (isNetworkError && cacheConfig.hybridNetworkErrorSkipsFixedDelay)) {
                0L
            } else {
                fixed
            }
        }
        // The exponent cap bounds the shift for very high failure counts.
        val exponent = min(retryCount - immediateWindow - 1, 30)
        return min(cacheConfig.hybridRetryBaseDelayMs shl exponent, cacheConfig.hybridRetryMaxDelayMs)
    }
}
