package com.beltatia.platform.services.analytics

interface IAnalyticsManager {
    val isDebug: Boolean

    fun updateInstance()

    fun getFIU(): String

    fun sendEvent(name: String)

    fun sendEvent(name: String, params: Map<String, String>)

    fun triggerAllEventsUpload()

    /** Returns false when an event of this name was already sent. */
    fun sendEventOnce(name: String, params: Map<String, String>): Boolean

    fun trackScreen(screenName: String)

    fun addHeaderModifier(modifier: AnalyticsHeaderModifier)

    fun addHeaderModifier(key: String?, value: String)

    fun addListener(listener: AnalyticsListener)

    fun removeListener(listener: AnalyticsListener)
}
