package adsmanager.core.mediation

import adsmanager.core.api.AdType

/**
 * The load state and retry counters of one ad unit, as shown in diagnostics.
 */
data class AdUnitLoadStateSnapshot(
    val adUnitId: String,
    val adType: AdType,
    val state: State,
    /** Current retry attempt, when known. */
    val retryCount: Int?,
    /** Per-floor retry attempt, when known. */
    val floorRetryCount: Int?,
    /** Last scheduled retry delay in millis, when known. */
    val lastRetryDelayMs: Long?,
    /** True when [retryCount] is tracked per unit. */
    val retryIsPerUnit: Boolean,
    val lastErrorCode: String?,
    /** Mediation (network) error code of the last failure. */
    val lastMediationErrorCode: String?,
    val lastBidFloor: Double?,
    val lastEcpm: Double?,
    val isEnabledWithBidFloor: Boolean,
    val disableMaxAutoRetries: Boolean,
    val disableMaxB2bLoad: Boolean,
    val isReady: Boolean,
) {
    /**
     * RETRYING and FAILED are the only failure states; QUEUED and LOADING are still pending, so
     * they don't count as failures. A READY unit is not a failure even if its counters or error
     * codes still hold values from an earlier failure.
     */
    enum class State {
        /** No cached ad and not loading. */
        IDLE,

        /** Waiting for its turn to load. */
        QUEUED,

        /** A load is in flight. */
        LOADING,

        /** The last load failed and is being retried. */
        RETRYING,

        /** The unit failed to load. */
        FAILED,

        /** A cached ad is ready to show. */
        READY;

        /** Whether this state counts as a failure. */
        val isFailure: Boolean get() = this == RETRYING || this == FAILED
    }
}
