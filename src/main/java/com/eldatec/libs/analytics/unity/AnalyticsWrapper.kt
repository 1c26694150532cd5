package com.eldatec.libs.analytics.unity

import com.eldatec.libs.analytics.AnalyticsManager

/**
 * The libraries' older Unity analytics wrapper; [instance] is set when the platform analytics is
 * set up (com.beltatia.platform_unity.services.analytics.AnalyticsWrapper.init).
 */
class AnalyticsWrapper(private val analyticsManager: AnalyticsManager) {

    fun sendEvent(name: String, params: Map<String, String>) = analyticsManager.sendEvent(name, params)

    companion object {
        @JvmField
        var instance: AnalyticsWrapper? = null
    }
}
