package com.beltatia.ageassurance

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** GETs [url] and answers its JSON object; an HTTP error status is an IOException. */
internal fun getJson(url: String): JsonObject {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        val status = connection.responseCode
        if (status / 100 != 2) throw IOException("HTTP $status from $url")
        return connection.inputStream.bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
    } finally {
        connection.disconnect()
    }
}

internal fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
