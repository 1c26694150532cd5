package adsmanager.core.telemetry

// Flushes to the collector and persists to the spool only if the flush fails.
private suspend fun OtlpAdsTelemetry.runTimerTick() {
  // Only a failed flush is persisted, so unsent counts wait in the spool.
  if (!flush()) {
    persist()
  }
}
