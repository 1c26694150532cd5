package com.beltatia.platform_unity.ageassurance

import android.util.Log
import com.beltatia.ageassurance.IAnalytics
import com.beltatia.platform.services.analytics.AnalyticsManager

/** Sends the age assurance events through the platform analytics, once it is set up. */
class PlatformAnalyticsAdapter : IAnalytics {
    override fun sendEvent(name: String, params: Map<String, String?>) {
        val analytics = AnalyticsManager.instance
        if (analytics == null) {
            Log.w("PlatformAnalyticsAdapter", "Analytics not initialized; '$name' not sent")
            return
        }
        analytics.sendEvent(name, params.filterValues { it != null }.mapValues { it.value!! })
    }
}
