package adsmanager.core.telemetry

// Counts rejected tags, adopts spooled counters, then starts the flush timer.
internal suspend fun OtlpAdsTelemetry.start(rejectedTagCount: Int) {
  // Adds one increment per rejected tag; zero or a negative count adds nothing.
  repeat(rejectedTagCount) {
    increment(
        "wildlife.ads.sdk.error.dropped",
        "reason",
        "TAG_REJECTED",
    )
  }
  adoptSpooledCounts()
  startTimer()
}
