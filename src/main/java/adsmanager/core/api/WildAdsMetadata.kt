/*
 * Holds player metadata as fixed properties plus a concurrent map of custom values, and flattens
 * both into a string map for reporting. Typed setters store a value under a key, and typed getters
 * cast it back, returning 0, 0.0, false or null when the key is absent or holds another type.
 * toDictionary writes the fixed keys first and the custom values after them. Setting payingUser to
 * a different value runs onPayingUserChanged.
 */
package adsmanager.core.api

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * Default implementation of IWildAdsMetadata
 */
class WildAdsMetadata internal constructor() : IWildAdsMetadata {

    override var payingUser: Boolean = false
        set(value) {
            // Compared before assignment so the callback runs only on a real change; setting true
            // twice fires it once.
            val changed = field != value
            field = value
            if (changed) onPayingUserChanged?.invoke()
        }

    override var iapTotalSpendUSDCents: Int = 0

    override var playerFunnelStep: String? = null

    override var playerCreationDate: Date? = null

    override var segmentName: String? = null

    override var playerSegment: Map<String, String> = emptyMap()

    override fun set(value: String, key: String) {
        customValues[key] = value
    }

    override fun setInt(value: Int, key: String) {
        customValues[key] = value
    }

    override fun setDouble(value: Double, key: String) {
        customValues[key] = value
    }

    override fun setBool(value: Boolean, key: String) {
        customValues[key] = value
    }

    override fun setDate(value: Date, key: String) {
        customValues[key] = value
    }

    override fun string(key: String): String? = customValues[key] as? String

    /**
     * Casting does not convert, so after setDouble(2.0, "k") this returns 0 for "k".
     */
    override fun integer(key: String): Int = customValues[key] as? Int ?: 0

    override fun double(key: String): Double = customValues[key] as? Double ?: 0.0

    override fun bool(key: String): Boolean = customValues[key] as? Boolean ?: false

    override fun date(key: String): Date? = customValues[key] as? Date

    override fun removeValue(key: String) {
        customValues.remove(key)
    }

    override fun removeAll() {
        customValues.clear()
    }

    override fun toDictionary(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        result["paying_user"] = if (payingUser) "true" else "false"
        result["iap_total_spend_usd_cents"] = iapTotalSpendUSDCents.toString()
        playerFunnelStep?.let { result["player_funnel_step"] = it }
        playerCreationDate?.let { result["player_creation_date"] = iso8601Formatter.format(it) }
        segmentName?.let { result["segment_name"] = it }
        // Runs after the fixed entries, so a custom key named "paying_user" replaces the built-in
        // value.
        customValues.forEach { (key, value) ->
            result[key] = stringValue(value)
        }
        return result
    }

    /**
     * Called when [payingUser] changes.
     */
    internal var onPayingUserChanged: (() -> Unit)? = null

    private val customValues = ConcurrentHashMap<String, Any>()

    /**
     * Uses a literal Z with a UTC zone and whole seconds, so the epoch formats as
     * 1970-01-01T00:00:00Z and milliseconds are dropped.
     */
    private val iso8601Formatter by lazy {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    private fun stringValue(value: Any): String = when (value) {
        is String -> value
        is Int -> value.toString()
        is Double -> value.toString()
        is Boolean -> if (value) "true" else "false"
        is Date -> iso8601Formatter.format(value)
        else -> value.toString()
    }
}
