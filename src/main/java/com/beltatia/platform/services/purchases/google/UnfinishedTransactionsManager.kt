/*
 * Keeps a set of SKUs with unfinished transactions in SharedPreferences as a JSON array. The
 * getter parses the stored string every time it is read. Save and remove each read that set, add
 * or drop one SKU, and write the whole array back, so every change is a read-modify-write of the
 * single key.
 */
package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.json.GsonProvider
import org.json.JSONException

class UnfinishedTransactionsManager(private val sharedPrefs: SharedPreferences) {

    companion object {
        const val SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY = "UNFINISHED_TRANSACTIONS"
    }

    val unfinishedTransactions: Set<String>
        get() = try {
            // A missing key falls back to an empty JSON array.
            val unfinishedTransactions = sharedPrefs.getString(SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY, "[]")
            GsonProvider.gsonInstance.fromJson<Set<String>>(
                unfinishedTransactions,
                object : TypeToken<Set<String>>() {}.type
            )!!
        } catch (e: JSONException) {
            // Only JSONException is caught here; it is logged and turned into an empty set.
            Logger.warn(this, e)
            emptySet<String>()
        }

    fun saveUnfinishedTransaction(sku: String) {
        try {
            // Set addition ignores a SKU that is already present, so saving twice stores it once.
            val unfinishedTransactions = this.unfinishedTransactions + sku
            val toJsonString: String = GsonProvider.gsonInstance.toJson(unfinishedTransactions)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            sharedPrefs.edit().putString(SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY, toJsonString)
                .apply()
            Logger.log(this, "Unfinished transaction saved for $sku")
        } catch (e: Exception) {
            // On any failure the SKU is not saved, and the exception is only logged.
            Logger.warn(this, e)
        }
    }

    fun removeUnfinishedTransaction(sku: String) {
        try {
            // Removing a SKU that is not in the set leaves the set unchanged but still rewrites
            // the key.
            val unfinishedTransactions = this.unfinishedTransactions - sku
            val toJsonString: String = GsonProvider.gsonInstance.toJson(unfinishedTransactions)
            sharedPrefs.edit().putString(SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY, toJsonString)
                .apply()
        } catch (e: Exception) {
            Logger.warn(this, e)
        }
    }
}
