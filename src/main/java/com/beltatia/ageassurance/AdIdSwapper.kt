package com.beltatia.ageassurance

import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/*
 * Helpers that let the rest of the library intercept reads of the advertising
 * identifier. While [bypassFlag] is set on the current thread, the interceptors
 * pass the real values through; [getOriginalId] and
 * [getOriginalIsLimitAdTrackingEnabled] set it around their reads.
 */

private val bypassFlag = ThreadLocal<Boolean?>()

/**
 * Both interceptors read isIdentifierSwapEnabled from this shared instance, so toggling it affects
 * every thread.
 */
@JvmField
val defaultAdIdSwapper = AdIdSwapper()

/**
 * Surrogate advertising ID returned by [interceptGetId] when the swap is enabled.
 */
private const val FAKE_AD_ID = "00000000-0000-0000-0000-000000000000"

private const val TAG = "AdIdSwapper"

/**
 * Class name prefixes of frames that are skipped when building the caller trace
 * for logging.
 */
private val INTERNAL_PREFIXES = listOf(
    "java.lang.Thread",
    "dalvik.system.VMStack",
    // This library's own interceptor helpers.
    "com.beltatia.ageassurance.AdIdSwapper",
    "com.google.android.gms.ads.identifier.AdvertisingIdClient",
)

/**
 * Thread-local bypass flag.
 *
 * When this is true on the current thread, [interceptGetId] and
 * [interceptIsLimitAdTrackingEnabled] let the real values pass through.
 */
val isBypassFlagSet: Boolean
    get() = bypassFlag.get() == true

/**
 * This is a prefix match, so nested classes and any class whose name begins with a listed prefix
 * are also skipped.
 */
private fun isInternalFrame(className: String): Boolean =
    INTERNAL_PREFIXES.any { className.startsWith(it) }

/**
 * Walks the current stack trace and returns a short, human-readable description of
 * up to five non-internal frames — for diagnostic logging only.
 */
private fun getCallerTrace(): String {
    val stack = Thread.currentThread().stackTrace
    // Dropping the thread and VM frames plus this file's helpers makes the trace start at the code
    // that actually asked for the ID.
    val frames = stack.filter { frame -> !isInternalFrame(frame.className) }
    val trace = frames.take(5).joinToString(" <- ") { "${it.className}.${it.methodName}" }
    // The trace is empty when every frame is internal.
    return trace.ifEmpty { "unknown" }
}

/**
 * Returns the fake ID to use instead of the real one, or null to let the real
 * value pass through.
 */
fun interceptGetId(): String? {
    if (!defaultAdIdSwapper.isIdentifierSwapEnabled) return null
    // The bypass check only matters once the swap is enabled, so the enable flag is checked first.
    if (isBypassFlagSet) return null
    Log.d(TAG, "getId() swapped to fake ID — callers: ${getCallerTrace()}")
    return FAKE_AD_ID
}

/**
 * Returns true to report limited ad tracking instead of the real value, or null
 * to let the real value pass through.
 */
fun interceptIsLimitAdTrackingEnabled(): Boolean? {
    if (!defaultAdIdSwapper.isIdentifierSwapEnabled) return null
    if (isBypassFlagSet) return null
    Log.d(TAG, "isLimitAdTrackingEnabled() swapped to true — callers: ${getCallerTrace()}")
    return true
}

fun getOriginalId(info: AdvertisingIdClient.Info): String {
    // The interceptors consulted during the read see the flag and return null, so the real value
    // comes through. The finally block clears it even if the read throws.
    bypassFlag.set(true)
    try {
        // A null ID is returned as an empty string.
        return info.getId() ?: ""
    } finally {
        bypassFlag.set(false)
    }
}

fun getOriginalIsLimitAdTrackingEnabled(info: AdvertisingIdClient.Info): Boolean {
    bypassFlag.set(true)
    try {
        return info.isLimitAdTrackingEnabled
    } finally {
        bypassFlag.set(false)
    }
}

/**
 * Whether the advertising identifiers read through [interceptGetId] and
 * [interceptIsLimitAdTrackingEnabled] are swapped for the fake, limited ones.
 */
class AdIdSwapper {
    @Volatile
    var isIdentifierSwapEnabled: Boolean = false
        private set

    fun enableIdentifierSwap() {
        isIdentifierSwapEnabled = true
    }

    fun disableIdentifierSwap() {
        isIdentifierSwapEnabled = false
    }
}
