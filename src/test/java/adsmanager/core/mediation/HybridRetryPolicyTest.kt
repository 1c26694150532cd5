/*
 * Checks HybridRetryPolicy cooldowns. Attempts inside the two-attempt window wait the fixed 700
 * ms, or nothing after a network error or when the fixed delay is negative; later attempts double
 * from 1000 ms up to the 5000 ms cap.
 */
package adsmanager.core.mediation

import adsmanager.core.configuration.CacheConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class HybridRetryPolicyTest {
    private val config = CacheConfig(
        hybridImmediateRetryWindow = 2,
        hybridFixedRetryDelayMs = 700L,
        hybridNetworkErrorSkipsFixedDelay = true,
        hybridRetryBaseDelayMs = 1_000L,
        hybridRetryMaxDelayMs = 5_000L,
    )

    @Test
    fun fixedWaitInsideTheWindowThenDoublingUpToTheCap() {
        val policy = HybridRetryPolicy(config)
        // Attempt 6 would double to 8000 ms and is capped at 5000.
        assertEquals(listOf(700L, 700L, 1_000L, 2_000L, 4_000L, 5_000L, 5_000L), (1..7).map { policy.nextCooldownMs(it, false) })
    }

    @Test
    fun networkErrorsAndNegativeFixedDelayRetryAtOnceInsideTheWindow() {
        assertEquals(0L, HybridRetryPolicy(config).nextCooldownMs(1, true))
        assertEquals(1_000L, HybridRetryPolicy(config).nextCooldownMs(3, true))
        assertEquals(0L, HybridRetryPolicy(config.copy(hybridFixedRetryDelayMs = -1L)).nextCooldownMs(2, false))
        assertEquals(5_000L, HybridRetryPolicy(config).nextCooldownMs(200, false))
    }
}
