/*
 * Platform-side metrics sink. Each create method takes tags (and histogram buckets) as JSON
 * strings and returns an instrument handle, or null. The update methods then take that handle
 * instead of a metric name.
 */
package com.beltatia.platform.core.telemetry

interface IAndroidTelemetryObserver {
    fun createCounter(name: String, description: String, unit: String, tags: String): String?
    fun addCounter(instrument: String, value: Int, tags: String)
    fun createGauge(name: String, description: String, unit: String, tags: String): String?
    fun setGauge(instrument: String, value: Int, tags: String)
    fun createHistogram(name: String, description: String, unit: String, tags: String, buckets: String): String?
    fun observeHistogram(instrument: String, value: Double, tags: String)
}
