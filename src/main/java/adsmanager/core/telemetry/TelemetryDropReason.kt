package adsmanager.core.telemetry

/** The reason a telemetry point was dropped. */
internal enum class TelemetryDropReason {
    /** Per-session series cap reached. */
    SERIES_CAP,

    /** A tag was rejected. */
    TAG_REJECTED,

    /** Spool cap reached. */
    SPOOL_FULL,

    /** Spool entry exceeded its maximum age. */
    SPOOL_EXPIRED,

    /** The flush failed permanently. */
    FLUSH_FAILED_PERMANENTLY,
}
