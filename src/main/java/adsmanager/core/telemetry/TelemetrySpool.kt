/*
 * Persists one TelemetrySnapshot as JSON in a single file under the given directory. read returns
 * null for a missing file and deletes a file it cannot decode. write refuses snapshots over the
 * byte limit and otherwise replaces the file.
 */
package adsmanager.core.telemetry

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TelemetrySpool(
    directory: File,
    private val maxBytes: Int = MAX_BYTES
) {
    private val file = File(directory, FILE_NAME)
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The return inside runCatching leaves read directly. Any read or decode failure clears the
     * file, after which reads return null.
     */
    fun read(): TelemetrySnapshot? = runCatching {
        if (!file.exists()) return null
        json.decodeFromString<TelemetrySnapshot>(file.readText())
    }.getOrElse {
        clear()
        null
    }

    fun write(snapshot: TelemetrySnapshot): Boolean = runCatching {
        val encoded = json.encodeToString(snapshot)
        val bytes = encoded.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes. An oversized snapshot returns false and leaves the
        // existing file unchanged.
        if (bytes.size > maxBytes) {
            WildLogger.log("[Analytics] telemetry spool too large bytes=${bytes.size}", LogLevel.DEBUG)
            return@runCatching false
        }

        file.parentFile?.mkdirs()
        // Write to a temp file and rename; fall back to a direct write if the rename fails.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(encoded)
        if (!temp.renameTo(file)) {
            file.writeText(encoded)
            temp.delete()
        }
        true
    }.getOrElse {
        // Only the exception class name is logged, and the failure is reported as false.
        WildLogger.log("[Analytics] telemetry spool write failed reason=${it::class.java.simpleName}", LogLevel.DEBUG)
        false
    }

    fun clear() {
        runCatching {
            if (file.exists()) file.delete()
        }
    }

    companion object {
        const val MAX_BYTES = 16 * 1024
        const val FILE_NAME = "ads-telemetry-spool.json"
    }
}
