package adsmanager.core.mediation

/** Result of a load operation, reporting whether it failed and whether it was a connection issue. */
data class LoadOutcome(
    val hasFailure: Boolean,
    val isConnectionError: Boolean,
    /** Whether the load carried a bid floor. */
    val hasBidFloor: Boolean,
    /** The bid floor value, if any. */
    val bidFloor: Double? = null,
    /** Base eCPM value, if any. */
    val ecpmBase: Double? = null,
    /** Error code when [hasFailure]. */
    val errorCode: String? = null,
    /** Whether the bid floor should be preserved. */
    val preserveBidFloor: Boolean = false,
)
