package adsmanager.core.telemetry

/** Clears the spool once its counts have been adopted. */
internal fun clearAdoptedSpool(spool: TelemetrySpool) {
    // Without this clear, the same stored counts would be adopted again on the next read.
    spool.clear()
}
