package com.beltatia.platform.core

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.LinkedHashMap

/**
 * Platform Networking
 *
 * Public Platform properties/functions for modifying networking operations.
 */
object PlatformNetworking
{
    // Log tag taken from the class name, so it follows a rename.
    private val tag: String = PlatformNetworking::class.java.simpleName

    /**
     * Player Id - If the player passes an id header to the platform it will be sent to all
     * backends in this header.
     */
    const val PlayerIdHeader = "Wildlife-Platform-Player-Id"

    /**
     * Player Token - If the player passes an auth token header to the platform it will be sent to all
     * backends in this header.
     */
    const val PlayerTokenHeader = "Wildlife-Platform-Player-Token"

    /**
     * Tenant ID - The currently active tenant ID - provided for reference only.
     */
    const val TenantIdHeader = "Wildlife-Platform-Tenant-Id"

    /**
     * platformHeaders
     *
     * Get the headers that have been set with [PlatformNetworking].
     *
     * @return The headers that have been set.
     */
    val platformHeaders: Map<String, String>
        get() = persistentHeaders

    // LinkedHashMap keeps headers in the order they were first set. platformHeaders returns this
    // same map, so later calls show through it.
    private val persistentHeaders: MutableMap<String, String> = LinkedHashMap<String, String>()

    /**
     * setPlatformHeaderFromJSON
     *
     * Sets headers to be used on all requests to the Platform backend for the duration of the current session.
     * This is useful when you have an auth token and want to set it once for all requests without needing to attach it to each request individually.
     * You can use the provided [PlayerIdHeader], [PlayerTokenHeader], and [TenantIdHeader] names if needed.
     * If a header with the same name is already set, it will be overwritten.
     * @param headersJSON the headers JSON that were provided.
     */
    @JvmStatic
    fun setPlatformHeaderFromJSON(headersJSON: String)
    {
        val headers: Map<String, String>
        try
        {
            // Gson reads number and boolean values as their text; a nested object or array fails here.
            // A JSON "null" or empty input yields null, and the cast to a non-null Map then throws
            // into the catch below.
            headers = Gson().fromJson<Map<String, String>?>(headersJSON, object : TypeToken<Map<String, String>>() {}.type) as Map<String, String>
        }
        catch (e: Exception)
        {
            // On bad input, headers set earlier stay as they were.
            Log.w(tag, "Couldn't deserialize and store headers ($headersJSON), error: ${e.message}")
            return }
        // Merge, not replace: matching names are overwritten and other earlier headers are kept.
        // Nothing here ever removes a header.
        persistentHeaders.putAll(headers)
    }
}
