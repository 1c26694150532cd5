/*
 * A base analytics listener whose methods all do nothing, so subclasses override only the ones
 * they need.
 */
package com.beltatia.platform.services.analytics

open class AnalyticsListener {
    open fun onEventPosted(
        name: String,
        params: Map<String, String>,
        isReal: Boolean
    ) {
    }

    open fun onSessionEnded() {
    }

    open fun onSessionStarted() {
    }
}
