package com.eldatec.libs.wildlifeads.infrastructure.analytics

import com.brirarix.libs.ads.core.domain.Analytics
import com.eldatec.libs.analytics.AnalyticsManager

/**
 * Sends the ads events through the game's analytics, every value as text.
 */
class WildlifeAnalytics(private val analyticsManager: AnalyticsManager) : Analytics {
    override fun sendEvent(eventName: String, eventParams: Map<String, Any>) =
        analyticsManager.sendEvent(eventName, eventParams.mapValues { it.value.toString() })
}
