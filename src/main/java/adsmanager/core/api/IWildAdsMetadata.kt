/*
 * Player metadata with typed properties plus keyed storage whose setters take the value before the
 * key. Only the string and date getters return nullable values, and the integer, double and bool
 * getters return plain ones. toDictionary returns a string-to-string map.
 */
package adsmanager.core.api

import java.util.Date

/** Player metadata handed to analytics, configuration requests and placement rules. */
interface IWildAdsMetadata {
    var payingUser: Boolean
    var iapTotalSpendUSDCents: Int
    var playerFunnelStep: String?
    var playerCreationDate: Date?
    var segmentName: String?
    var playerSegment: Map<String, String>

    fun set(value: String, key: String)
    fun setInt(value: Int, key: String)
    fun setDouble(value: Double, key: String)
    fun setBool(value: Boolean, key: String)
    fun setDate(value: Date, key: String)
    fun string(key: String): String?
    fun integer(key: String): Int
    fun double(key: String): Double
    fun bool(key: String): Boolean
    fun date(key: String): Date?
    fun removeValue(key: String)
    fun removeAll()
    fun toDictionary(): Map<String, String>
}
