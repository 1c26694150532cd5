package adsmanager.core.telemetry

/** Reads the stored counts so they can be adopted into this session. */
internal fun readSpool(spool: TelemetrySpool): TelemetrySnapshot? = spool.read()
