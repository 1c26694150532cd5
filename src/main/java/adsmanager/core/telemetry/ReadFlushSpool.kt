package adsmanager.core.telemetry

/** Reads the spooled counts to include them in a flush; null when there is no spool. */
internal fun readFlushSpool(spool: TelemetrySpool?): TelemetrySnapshot? = spool?.read()
