package com.beltatia.platform.services.analytics

/** Edits the params of each event before it is sent. */
fun interface AnalyticsEventModifier {
    fun editParameters(name: String, params: MutableMap<String, String>)
}
