/*
 * Buffers session records in memory and uploads them in batches. open starts a session with a
 * fresh id, updates the counters and dates in the default shared preferences, and adds an open
 * record. Screens are collected only while a session is open and go out with its close record.
 * Events can be added at any time. An upload sends a snapshot of the records and removes only
 * those once the collector accepts them.
 */
package com.localytics.android

import android.content.Context
import android.preference.PreferenceManager
import com.eldatec.libs.core.Logger
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The Topaz engine's session: it records the opens, closes, events and screens of the app's
 * sessions, with the customer data set on them, and uploads what it holds as one JSON batch to the
 * collector at `battletanks.topaz.url`. A batch that fails to upload is kept for the next upload.
 */
class LocalyticsSession(
    context: Context,
    private val appKey: String,
    private val platform: SupportedPlatforms,
    private val useSSL: Boolean,
) {
    /**
     * Falls back to the given context when it has no application context.
     */
    private val appContext: Context = context.applicationContext ?: context
    private val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
    private val records = ArrayList<Map<String, Any?>>()
    private val customerData = LinkedHashMap<String, String?>()
    private val screens = ArrayList<String>()
    private var isSingleActivityApp = false
    private var sessionId: String? = null
    private var sessionStart = 0L
    /**
     * A lock separate from the object's own. Only one upload runs at a time, while records can
     * still be added during the network call.
     */
    private val uploadLock = Any()

    fun setIsSingleActivityApp(isSingleActivityApp: Boolean) {
        this.isSingleActivityApp = isSingleActivityApp
    }

    /** Opens a session unless one is open: counts it and keeps the install identity and dates. */
    @Synchronized
    fun open(flowEvents: List<*>?) {
        // A second open while one is open changes nothing, not even the session count.
        if (sessionId != null) return
        TopazInfoRetriever.persistFirstInstallIdentity(appContext)
        // Example: a stored count of 4 makes this session 5, which is stored and sent in the open
        // record.
        val sessionCount = preferences.getLong("session_count", 0) + 1
        val editor = preferences.edit()
            .putLong("session_count", sessionCount)
            .putString("last_access", today())
        val fiu = preferences.getString("fiu", null)
        // last_install is copied from fiu only at the first open that finds fiu, and is not
        // changed after that.
        if (fiu != null && !preferences.contains("last_install")) editor.putString("last_install", fiu)
        editor.apply()

        sessionId = UUID.randomUUID().toString()
        sessionStart = System.currentTimeMillis()
        screens.clear()
        records += record("open", "session_count" to sessionCount, "single_activity" to isSingleActivityApp, "flows" to flowEvents)
    }

    @Synchronized
    fun close(flowEvents: List<*>?) {
        if (sessionId == null) return
        // Length in whole seconds, truncated: a 90,500 ms session reports 90.
        val length = (System.currentTimeMillis() - sessionStart) / 1000
        // A copy of the screens, so the record keeps them when the next open clears the list.
        records += record("close", "length" to length, "screens" to ArrayList(screens), "flows" to flowEvents)
        // Until the next open, new records carry a null session.
        sessionId = null
    }

    @Synchronized
    fun tagEvent(event: String, attributes: Map<*, *>?, flowEvents: List<*>?, customerValueIncrease: Long) {
        records += record(
            "event", "name" to event, "attributes" to attributes, "flows" to flowEvents,
            "customer_value_increase" to customerValueIncrease,
        )
    }

    /** Screens make the flow of the open session, sent with its close. */
    @Synchronized
    fun tagScreen(screen: String) {
        // Screens tagged when no session is open are dropped.
        if (sessionId != null) screens += screen
    }

    @Synchronized
    fun setCustomerData(key: String, value: String?) {
        // Customer data is sent whole with every upload and is not cleared by it.
        customerData[key] = value
    }

    /** Uploads the records held now; they are dropped only once the collector took them. */
    fun triggerUploadMessage() {
        synchronized(uploadLock) {
            val batch: List<Map<String, Any?>>
            val body: String
            synchronized(this) {
                if (records.isEmpty()) return
                // The snapshot is taken under the object's lock, so the count removed later
                // matches what was sent.
                batch = ArrayList(records)
                body = gson.toJson(
                    mapOf(
                        "app_key" to appKey,
                        "platform" to platform.name,
                        "header" to TopazClient.getSessionHeaderCreator()?.createHeader(),
                        "customer" to LinkedHashMap(customerData),
                        "records" to batch,
                    )
                )
            }
            try {
                val scheme = if (useSSL) "https" else "http"
                // The battletanks.topaz.url system property overrides the collector base; useSSL
                // only picks the default's scheme.
                val base = System.getProperty("battletanks.topaz.url", "$scheme://analytics.topaz.example")
                val connection = URL("$base/api/v2/applications/$appKey/uploads").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                connection.disconnect()
                // Any status outside 200–299 keeps the records for the next call; 503 gives 5
                // here.
                if (status / 100 != 2) {
                    Logger.warn(this, "Upload refused: %d", status)
                    return
                }
                // Only this line removes records, and it runs under uploadLock. So the first
                // batch.size entries are still the ones sent, and records added during the upload
                // stay.
                synchronized(this) { records.subList(0, batch.size).clear() }
                Logger.log(this, "Uploaded %d records", batch.size)
            } catch (e: Exception) {
                Logger.warn(this, "Upload failed", e)
            }
        }
    }

    /**
     * Each record starts with type, the current session id and the time, followed by the caller's
     * fields in order.
     */
    private fun record(type: String, vararg fields: Pair<String, Any?>): Map<String, Any?> =
        linkedMapOf("type" to type, "session" to sessionId, "time" to System.currentTimeMillis(), *fields)

    /**
     * The date is the UTC day, not the day in the device's time zone.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())

    private companion object {
        val gson = Gson()
    }
}
