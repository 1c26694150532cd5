package adsmanager.core.utils

import adsmanager.core.api.LogLevel
import android.util.Log

/**
 * Lightweight internal logger used by the Wild Ads SDK.
 * Respects the configured [LogLevel].
 */
object WildLogger {

    /**
     * Every message from this logger shares this tag.
     */
    private const val TAG = "WildAdsSDK"

    /** The minimum level that will be emitted. Defaults to WARNING. */
    @Volatile
    var logLevel: LogLevel = LogLevel.WARNING

    /** Returns true if the given level should be emitted. */
    fun isLoggable(level: LogLevel): Boolean = getSeverity(level) >= getSeverity(logLevel)

    /**
     * Log that always prints (ignores level check).
     */
    fun logUnconditional(message: String) {
        // Skips the logLevel check and always logs at INFO priority.
        Log.i(TAG, message)
    }

    /** Emit a message at the given [level]. No-op if filtered. */
    fun log(message: String, level: LogLevel) {
        if (!isLoggable(level)) return
        when (level) {
            LogLevel.VERBOSE -> Log.v(TAG, message)
            LogLevel.DEBUG -> Log.d(TAG, message)
            LogLevel.INFO -> Log.i(TAG, message)
            LogLevel.WARNING -> Log.w(TAG, message)
            LogLevel.ERROR -> Log.e(TAG, message)
        }
    }

    /** Convenience for throwable logging. */
    fun log(message: String, level: LogLevel, throwable: Throwable) {
        if (!isLoggable(level)) return
        when (level) {
            LogLevel.VERBOSE -> Log.v(TAG, message, throwable)
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARNING -> Log.w(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
    }

    /** Debug-level logging block (for expensive message construction). */
    inline fun debugLog(message: () -> String) {
        // Checked before calling the lambda so the message is never built when DEBUG is filtered.
        if (isLoggable(LogLevel.DEBUG)) {
            log(message(), LogLevel.DEBUG)
        }
    }

    /** Numeric ordering of levels, from least to most severe. */
    private fun getSeverity(level: LogLevel): Int = when (level) {
        // These numbers set the filter order; a new LogLevel needs a slot here, because the
        // exhaustive when will not compile without it.
        LogLevel.VERBOSE -> 0
        LogLevel.DEBUG -> 1
        LogLevel.INFO -> 2
        LogLevel.WARNING -> 3
        LogLevel.ERROR -> 4
    }
}
