/*
 * Persists per-ad-type shown and cached eCPM values, plus one shown value across all ad types, in
 * a private SharedPreferences file. Each value is stored as its Double string under a prefixed key
 * and parsed back on read.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType
import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences-backed store of the last session's shown and cached eCPM values. */
internal class SharedPreferencesLastSessionEcpmStore(context: Context) : LastSessionEcpmStore {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun loadShown(adType: AdType): Double? = read("$SHOWN_PREFIX${adType.stringValue}")

    override fun loadCached(adType: AdType): Double? = read("$CACHED_PREFIX${adType.stringValue}")

    override fun saveShown(adType: AdType, value: Double) {
        write("$SHOWN_PREFIX${adType.stringValue}", value)
    }

    override fun saveCached(adType: AdType, value: Double) {
        write("$CACHED_PREFIX${adType.stringValue}", value)
    }

    override fun loadShownAnyType(): Double? = read(SHOWN_ANY_TYPE_KEY)

    override fun saveShownAnyType(value: Double) {
        write(SHOWN_ANY_TYPE_KEY, value)
    }

    /**
     * Returns null both when the key is absent and when the stored string does not parse as a
     * Double.
     */
    private fun read(key: String): Double? =
        prefs.getString(key, null)?.toDoubleOrNull()

    private fun write(key: String, value: Double) {
        // apply() commits to memory at once and writes to disk asynchronously, so a later read
        // sees the new value even while the disk write is pending.
        prefs.edit().putString(key, value.toString()).apply()
    }

    private companion object {
        const val PREFS_NAME = "wild_ads_last_session_ecpm"
        const val SHOWN_PREFIX = "shown_"
        const val CACHED_PREFIX = "cached_"
        const val SHOWN_ANY_TYPE_KEY = "shown_any_type"
    }
}
