/*
 * Samples by comparing one per-instance random draw against a threshold.
 */
package adsmanager.core.telemetry

class TelemetrySampler(
    private val subject: Double = Math.random(),
) {
    fun isSampledIn(threshold: Double): Boolean {
        return subject < threshold
    }
}
