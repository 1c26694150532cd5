package adsmanager.core.telemetry

/** Clears the spool, if there is one, after a flush. */
internal fun clearFlushSpool(spool: TelemetrySpool?): Unit? = spool?.clear()
