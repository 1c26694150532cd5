/*
 * Name-based metrics API. A counter, gauge or histogram is first created under a name, with an
 * optional description, unit, tags and, for histograms, bucket boundaries. It is then updated by
 * that same name.
 */
package com.beltatia.platform.core.telemetry

import java.util.concurrent.ConcurrentHashMap

interface ITelemetry {
    fun createCounter(name: String, description: String = "", unit: String = "", tags: Map<String, String>? = null)
    fun addCounter(name: String, value: Int, tags: Map<String, String>? = null)
    fun createGauge(name: String, description: String = "", unit: String = "", tags: Map<String, String>? = null)
    fun setGauge(name: String, value: Int, tags: Map<String, String>? = null)
    fun createHistogram(metricName: String, metricDescription: String = "", metricUnit: String = "", tags: Map<String, String>? = null, boundaries: List<Double>? = null)
    /**
     * Unlike the other methods, this takes its tags as a ConcurrentHashMap rather than a plain
     * Map.
     */
    fun observeHistogram(metricName: String, value: Double, tags: ConcurrentHashMap<String, String>? = null)
}
