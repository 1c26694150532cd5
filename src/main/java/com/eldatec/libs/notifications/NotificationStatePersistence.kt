/*
 * Keeps one NotificationState both as JSON in an app-private file and as a cached object in
 * instance. save serialises with Gson on a single-thread IO dispatcher and does not touch
 * instance, while load reads and parses the file only when instance is still null and caches what
 * it gets. A missing, unreadable or empty file yields a new NotificationState, so load never
 * returns null.
 */
package com.eldatec.libs.notifications

import android.content.Context
import com.google.gson.Gson
import com.eldatec.libs.core.Logger
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NotificationStatePersistence {
    private const val NOTIFICATION_STATE_FILE = "NotificationState.txt"

    // Writes run one at a time, in the order save was called
    private val saveDispatcher = Dispatchers.IO.limitedParallelism(1)

    // In-memory copy, filled from disk on the first load
    internal var instance: NotificationState? = null

    /**
     * Returns at once and writes on a background coroutine, so the file may not exist yet when this
     * returns. Failures are only logged.
     */
    fun save(context: Context, state: NotificationState?) {
        CoroutineScope(saveDispatcher).launch {
            try {
                val json = Gson().toJson(state)
                // MODE_PRIVATE replaces the whole file, and a null state is written as the JSON
                // text null, which loadFromPersistence later turns into a new NotificationState.
                val outputStream = OutputStreamWriter(context.openFileOutput(NOTIFICATION_STATE_FILE, Context.MODE_PRIVATE))
                outputStream.write(json)
                outputStream.close()
            } catch (e: java.lang.Exception) {
                Logger.warn(NotificationStatePersistence::class.java, e)
            }
        }
    }

    /**
     * Runs on the IO dispatcher taken from a new scope's context.
     */
    suspend fun load(context: Context): NotificationState = withContext(CoroutineScope(Dispatchers.IO).coroutineContext) {
        // Only the first call reads the file; later calls return the cached object even if save
        // has written since.
        return@withContext if (instance == null) {
            val retrievedState = loadFromPersistence(context)
            instance = retrievedState
            return@withContext retrievedState
        }else
            instance!!;
    }

    private fun loadFromPersistence(context: Context): NotificationState {
        try {
            // Throws when the file has not been written yet, which ends in the default state
            // below.
            val inputStream: InputStream? = context.openFileInput(NOTIFICATION_STATE_FILE)
            if (inputStream != null) inputStream.use {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                var receiveString: String? = ""
                val stringBuilder = StringBuilder()
                while (bufferedReader.readLine().also { receiveString = it } != null) {
                    // Every line gets a leading newline, so the text starts with one; JSON parsing
                    // ignores that whitespace.
                    stringBuilder.append("\n").append(receiveString)
                }
                // Gson returns null for empty text or the text null, which is replaced by a new
                // NotificationState.
                return Gson().fromJson(stringBuilder.toString(), NotificationState::class.java) ?: NotificationState()
            }
        } catch (e: java.lang.Exception) {
            Logger.warn(NotificationStatePersistence::class.java, e)
        }
        // Reached when opening, reading or parsing the file throws.
        return NotificationState()
    }
}
