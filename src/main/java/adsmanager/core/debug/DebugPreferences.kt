/*
 * Stores three on/off debug switches (load monitor, floating overlay and forced test mode) as
 * booleans in one private SharedPreferences file. Each getter returns false when its key has never
 * been written.
 */
package adsmanager.core.debug

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistence for the debug facilities, kept in plain SharedPreferences.
 */
internal object DebugPreferences {
    private const val PREFS = "WildAds_Preferences"
    private const val KEY_LOAD_MONITOR = "WildAds_DebugLoadMonitor"
    private const val KEY_FLOATING_OVERLAY = "WildAds_DebugFloatingOverlay"
    private const val KEY_FORCED_TEST_MODE = "WildAds_DebugForcedTestMode"

    /**
     * Each call looks the file up from the application context, so any Context, including an
     * Activity, works as the argument.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isLoadMonitorEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LOAD_MONITOR, false)

    fun setLoadMonitorEnabled(context: Context, enabled: Boolean) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read right afterwards sees the change, but a process kill just after may lose it.
        prefs(context).edit().putBoolean(KEY_LOAD_MONITOR, enabled).apply()
    }

    fun isFloatingOverlayEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_FLOATING_OVERLAY, false)

    fun setFloatingOverlayEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_FLOATING_OVERLAY, enabled).apply()
    }

    /** Developer-driven override flag for forcing test mode. */
    fun isForcedTestMode(context: Context): Boolean =
        prefs(context).getBoolean(KEY_FORCED_TEST_MODE, false)

    fun setForcedTestMode(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_FORCED_TEST_MODE, enabled).apply()
    }
}
