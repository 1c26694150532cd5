package adsmanager.core.internal

import adsmanager.core.api.AdType
import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed store of the per-ad-type eCPM history, kept under `history_<type>`
 * keys as comma-separated values.
 */
internal class SharedPreferencesEcpmUserFloorStore(context: Context) : EcpmUserFloorStore {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun load(adType: AdType): List<Double> {
        val raw = prefs.getString(key(adType), null) ?: return emptyList()
        // Unparseable entries are dropped instead of failing the whole load. A saved empty history
        // splits to one empty token, which also yields an empty list.
        return raw.split(SEPARATOR).mapNotNull { it.toDoubleOrNull() }
    }

    override fun save(adType: AdType, history: List<Double>) {
        prefs.edit().putString(key(adType), history.joinToString(SEPARATOR)).apply()
    }

    /**
     * Keys depend on stringValue, so changing it orphans saved history.
     */
    private fun key(type: AdType) = "${KEY_PREFIX}${type.stringValue}"

    private companion object {
        const val PREFS_NAME = "wild_ads_ecpm_user_floor"
        const val KEY_PREFIX = "history_"
        // CSV with a numeric payload has no character that needs escaping.
        const val SEPARATOR = ","
    }
}
