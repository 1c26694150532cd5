package adsmanager.core.telemetry

/** Writes the merged counters to the spool and reports whether the write succeeded. */
internal fun writeMerged(
    spool: TelemetrySpool,
    merged: TelemetrySnapshot,
): Boolean = spool.write(merged)
