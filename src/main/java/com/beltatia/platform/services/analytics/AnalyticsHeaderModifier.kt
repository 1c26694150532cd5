package com.beltatia.platform.services.analytics

/** Edits the header sent with each analytics upload. */
fun interface AnalyticsHeaderModifier {
    fun editHeader(header: MutableMap<String, String>)
}
