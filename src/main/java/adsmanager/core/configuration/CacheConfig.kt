package adsmanager.core.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration for ad cache behavior.
 */
@Serializable
data class CacheConfig(
    /**
     * Cache strategy served by the configuration, serialized as "strategy".
     * Null when no strategy was served; see [strategy] for the effective value.
     */
    @SerialName("strategy")
    private val servedStrategy: CacheStrategy? = null,
    
    /**
     * Whether video ads should be automatically cached.
     * Default: true
     */
    val autoCacheVideoAds: Boolean = true,
    
    /**
     * Whether banner ads should be automatically cached ahead of time.
     * Default: true
     */
    val autoCacheBanner: Boolean = true,
    
    /**
     * Whether the initial load of ads is phased.
     * Default: true
     */
    val phasedInitialLoad: Boolean = true,

    /**
     * Base delay for retry attempts (milliseconds).
     * Default: 1000 (1 second)
     */
    val retryBaseDelayMs: Long = 1000L,
    
    /**
     * Maximum delay between retries (milliseconds).
     * Default: 32000 (32 seconds)
     */
    val retryMaxDelayMs: Long = 32000L,

    /**
     * Short retry delay (milliseconds).
     * Default: 500 (0.5 seconds)
     */
    val retryShortDelayMs: Long = 500L,
    
    // ──── Hybrid Strategy Specific ────
    
    /**
     * Hybrid strategy: Number of immediate retries before switching to delayed retries.
     * 
     * Default: 10
     */
    val hybridImmediateRetryWindow: Int = 10,
    
    /**
     * Hybrid strategy: Fixed delay for failures after the immediate retry window (milliseconds).
     * 
     * Default: -1
     */
    val hybridFixedRetryDelayMs: Long = -1L,

    /**
     * Whether connection/timeout failures skip the hybrid fixed retry delay.
     *
     * Default: false
     */
    val hybridNetworkErrorSkipsFixedDelay: Boolean = false,
    
    /**
     * Base retry delay for the hybrid strategy (milliseconds).
     * Default: 5000 (5 seconds)
     */
    val hybridRetryBaseDelayMs: Long = 5000L,
    
    /**
     * Maximum retry delay for hybrid strategy (milliseconds).
     * Default: 60000 (60 seconds)
     */
    val hybridRetryMaxDelayMs: Long = 60000L,
    
    /**
     * Number of ads loaded serially at startup.
     * Default: 1
     */
    val serialInitialLoadCount: Int = 1,

    /**
     * Maximum number of concurrent ad load requests allowed.
     *
     * Default: 2
     */
    val maxParallelLoads: Int = 2,

    /**
     * Time window (milliseconds) used for resetting retry backoff while in the foreground.
     *
     * Default: 60000 (60 seconds)
     */
    val foregroundBackoffResetMs: Long = 60000L
) {
    /**
     * Served strategy, or [CacheStrategy.HYBRID] when none was served.
     */
    val strategy: CacheStrategy get() = servedStrategy ?: CacheStrategy.HYBRID

    /**
     * True only when a strategy came from the configuration or through withStrategy. The strategy
     * getter falls back to HYBRID when none was served, so it cannot tell a served HYBRID from the
     * default; this check can. A config decoded with "strategy" absent, or built with the default
     * null, returns false.
     */
    fun isStrategyServed(): Boolean = servedStrategy != null

    /**
     * Copy of this config with [strategy] as the served strategy; all other fields are kept.
     */
    fun withStrategy(strategy: CacheStrategy): CacheConfig = copy(
        servedStrategy = strategy
    )
}
