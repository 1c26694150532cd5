/*
 * Implements the metrics API as a singleton that forwards every call to one installed platform
 * observer. Create calls encode tags and boundaries to JSON with Gson, ask the observer for an
 * instrument handle, and store the handle by name. Update calls look up that handle and run the
 * observer call on the main thread. Calls made before an observer is set, or for names never
 * created, do nothing. Stored setup callbacks run again each time an observer is installed, so
 * instruments get recreated on it.
 */
package com.beltatia.platform.core.telemetry

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Telemetry : ITelemetry {
    private var telemetryObserver: IAndroidTelemetryObserver? = null
    private val gson = Gson()
    /**
     * Maps a metric name to the handle the current observer returned. Creating the same name again
     * overwrites the entry.
     */
    private val nameToInstrumentDict = ConcurrentHashMap<String, String>()
    /**
     * A copy-on-write list lets setObserver iterate over a snapshot while callbacks are still
     * being registered.
     */
    private val setupCallbacks = CopyOnWriteArrayList<() -> Unit>()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    
    private fun runOnMainThread(block: () -> Unit) {
        // Runs inline on the main thread, otherwise posts the block. Update calls from a
        // background thread therefore return before the observer sees the value, while create
        // calls stay on the caller's thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    override fun createCounter(name: String, description: String, unit: String, tags: Map<String, String>?) {
        // When tags are null, Gson produces the string "null", not an empty object.
        val tagsJson = gson.toJson(tags)
        telemetryObserver?.let { observer ->
            val instrument = observer.createCounter(name, description, unit, tagsJson)
            if (instrument != null) {
                nameToInstrumentDict[name] = instrument
            }
        }
    }

    override fun addCounter(name: String, value: Int, tags: Map<String, String>?) {
        val tagsJson = gson.toJson(tags)
        // An unknown name, or no observer, makes this a no-op with no error.
        nameToInstrumentDict[name]?.let { instrument ->
            telemetryObserver?.let { observer ->
                runOnMainThread {
                    observer.addCounter(instrument, value, tagsJson)
                }
            }
        }
    }

    override fun createGauge(name: String, description: String, unit: String, tags: Map<String, String>?) {
        val tagsJson = gson.toJson(tags)
        telemetryObserver?.let { observer ->
            val instrument = observer.createGauge(name, description, unit, tagsJson)
            if (instrument != null) {
                nameToInstrumentDict[name] = instrument
            }
        }
    }

    override fun setGauge(name: String, value: Int, tags: Map<String, String>?) {
        val tagsJson = gson.toJson(tags)
        nameToInstrumentDict[name]?.let { instrument ->
            telemetryObserver?.let { observer ->
                runOnMainThread {
                    observer.setGauge(instrument, value, tagsJson)
                }
            }
        }
    }

    override fun createHistogram(
        metricName: String,
        metricDescription: String,
        metricUnit: String,
        tags: Map<String, String>?,
        boundaries: List<Double>?
    ) {
        val tagsJson = gson.toJson(tags)
        val bucketsJson = gson.toJson(boundaries)
        telemetryObserver?.let { observer ->
            val instrument = observer.createHistogram(metricName, metricDescription, metricUnit, tagsJson, bucketsJson)
            if (instrument != null) {
                nameToInstrumentDict[metricName] = instrument
            }
        }
    }

    override fun observeHistogram(metricName: String, value: Double, tags: ConcurrentHashMap<String, String>?) {
        val tagsJson = gson.toJson(tags)
        nameToInstrumentDict[metricName]?.let { instrument ->
            telemetryObserver?.let { observer ->
                runOnMainThread {
                    observer.observeHistogram(instrument, value, tagsJson)
                }
            }
        }
    }

    @JvmStatic
    fun registerSetupCallback(callback: () -> Unit) {
        setupCallbacks.add(callback)
        // When an observer already exists, the callback also runs at once, as well as on every
        // later setObserver.
        if (telemetryObserver != null) {
            callback()
        }
    }

    @JvmStatic
    fun setObserver(telemetryObserver: IAndroidTelemetryObserver) {
        this.telemetryObserver = telemetryObserver
        // Handles from the previous observer are dropped before the callbacks recreate instruments
        // on the new one.
        nameToInstrumentDict.clear()
        // Callbacks registered before the observer create their instruments now, on it.
        setupCallbacks.forEach { it() }
    }
}
