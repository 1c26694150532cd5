/*
 * Platform-backed versions of two domain services: random UUID strings, and a check for a
 * connected active network.
 */
package com.brirarix.libs.ads.core.infrastructure

import android.content.Context
import android.net.ConnectivityManager

import com.brirarix.libs.ads.core.domain.InternetConnectionService
import com.brirarix.libs.ads.core.domain.UUIDGenerator

import java.util.UUID

class DefaultUUIDGenerator : UUIDGenerator {
    override fun next(): String = UUID.randomUUID().toString()
}

class AndroidInternetConnectionService(private val context: Context) : InternetConnectionService {
    /**
     * Gives false when the connectivity service is missing or no network is active, not only when
     * the active one is disconnected.
     */
    @Suppress("DEPRECATION")
    override fun isNetworkAvailable(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true
}
