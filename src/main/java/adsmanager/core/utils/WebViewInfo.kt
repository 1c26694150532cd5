package adsmanager.core.utils

import android.os.Build
import android.webkit.WebView

/**
 * Best-effort lookup of the system WebView package version. The value is
 * resolved once and memoized; failures degrade to [UNKNOWN] and are never thrown.
 */
object WebViewInfo {
    const val UNKNOWN: String = "unknown"

    val version: String by lazy { readVersion() }

    private fun readVersion(): String {
        // getCurrentWebViewPackage exists from API 26, so older devices always report UNKNOWN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return UNKNOWN
        return try {
            // A null package or null versionName also yields UNKNOWN.
            WebView.getCurrentWebViewPackage()?.versionName ?: UNKNOWN
        } catch (_: Throwable) {
            UNKNOWN
        }
    }
}
