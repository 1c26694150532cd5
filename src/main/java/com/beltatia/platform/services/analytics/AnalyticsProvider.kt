package com.beltatia.platform.services.analytics

import android.content.Context

/** An analytics engine that AnalyticsManager hands sessions, events and screens to. */
internal interface AnalyticsProvider {
    fun startSession(context: Context)

    fun endSession(context: Context)

    fun updateInstance()

    fun sendEvent(name: String, params: Map<String, String>)

    fun trackScreen(screenName: String)
}
