package adsmanager.core.telemetry

/** Reads the stored counters so they can be merged with the current ones before persisting. */
internal fun readMerged(spool: TelemetrySpool): TelemetrySnapshot? = spool.read()
