package com.eldatec.libs.core

import android.util.Log
import java.util.IllegalFormatException
import java.util.Locale

/**
 * The libraries' logger over android.util.Log. The tag is the caller (an object, its class or a
 * string); log messages are printf formats, written only while logging is enabled. Warnings are
 * always written.
 */
object Logger {
    @Volatile
    private var enabled = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun log(tag: Any?, message: String?, vararg args: Any?) {
        if (enabled) Log.d(tagOf(tag), format(message, args))
    }

    @JvmStatic
    fun <T> warn(tag: T, message: String?, vararg args: Any?) {
        Log.w(tagOf(tag), format(message, args))
    }

    @JvmStatic
    fun warn(tag: Any?, message: String?, throwable: Throwable?) {
        Log.w(tagOf(tag), message, throwable)
    }

    @JvmStatic
    fun warn(tag: Any?, throwable: Throwable?) {
        Log.w(tagOf(tag), throwable)
    }

    private fun tagOf(tag: Any?): String {
        val type = when (tag) {
            null -> return "Logger"
            is String -> return tag
            is Class<*> -> tag
            else -> tag.javaClass
        }
        return type.simpleName.ifEmpty { type.name.substringAfterLast('.') }
    }

    private fun format(message: String?, args: Array<out Any?>): String {
        if (message == null || args.isEmpty()) return message.toString()
        return try {
            String.format(Locale.US, message, *args)
        } catch (e: IllegalFormatException) {
            message + " " + args.contentToString()
        }
    }
}
