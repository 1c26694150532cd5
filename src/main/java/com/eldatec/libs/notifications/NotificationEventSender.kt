package com.eldatec.libs.notifications

import com.eldatec.libs.analytics.AnalyticsManager

/**
 * Sends notification events to analytics as "NotificationEvent" {type, code, campaignId, remote,
 * time} plus the notification's analytics data.
 */
class NotificationEventSender(private val analyticsManager: AnalyticsManager) {

    fun send(events: List<NotificationEvent>) {
        for (event in events) {
            val params = HashMap(event.analyticsData)
            params["type"] = event.type
            params["code"] = event.code.orEmpty()
            params["campaignId"] = event.campaignId.orEmpty()
            params["remote"] = event.isRemote.toString()
            params["time"] = event.time.toString()
            analyticsManager.sendEvent(EVENT_NAME, params)
        }
    }

    companion object {
        const val EVENT_NAME = "NotificationEvent"
    }
}
