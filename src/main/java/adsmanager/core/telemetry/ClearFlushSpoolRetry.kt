package adsmanager.core.telemetry

/** Clears the spool, if there is one, on the flush's second clearing path. */
internal fun clearFlushSpoolRetry(spool: TelemetrySpool?): Unit? = spool?.clear()
