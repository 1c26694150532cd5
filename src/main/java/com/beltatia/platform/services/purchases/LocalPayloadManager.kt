package com.beltatia.platform.services.purchases

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Keeps the payload of a purchase from its start (by SKU) until its transaction is finished (by
 * order id), across starts, so the receipt verifier sends it with the receipt.
 */
class LocalPayloadManager(
    private val sharedPreferences: SharedPreferences,
    private val payloadBuilder: PayloadBuilder,
    private val gson: Gson
) {
    fun savePayloadBySku(sku: String) {
        val payload = payloadBuilder.onPayloadRequested(sku)
        val editor = sharedPreferences.edit()
        if (payload == null) editor.remove(key(sku)) else editor.putString(key(sku), gson.toJson(payload))
        editor.apply()
    }

    fun savePayloadByTransactionId(orderId: String, sku: String) {
        val payload = sharedPreferences.getString(key(sku), null) ?: return
        sharedPreferences.edit().putString(key(orderId), payload).apply()
    }

    fun getPayload(orderId: String, sku: String): Map<String, String>? {
        val payload = sharedPreferences.getString(key(orderId), null) ?: sharedPreferences.getString(key(sku), null)
        return payload?.let { gson.fromJson(it, object : TypeToken<Map<String, String>>() {}.type) }
    }

    fun deletePayload(orderId: String, sku: String) {
        sharedPreferences.edit().remove(key(orderId)).remove(key(sku)).apply()
    }

    private fun key(id: String) = "PURCHASES_PAYLOAD_$id"
}
