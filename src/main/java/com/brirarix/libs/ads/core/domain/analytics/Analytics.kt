/*
 * Defines trackable events and a registry of client analytics sinks.
 */
package com.brirarix.libs.ads.core.domain.analytics

import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.events.DomainEvent

import java.util.concurrent.CopyOnWriteArrayList

interface Trackeable : DomainEvent {
    fun toAnalytics(): AnalyticsEvent
}

data class AnalyticsEvent(val type: EventType, val params: Map<String, Any>)

class AnalyticsRepository {
    private val analytics = CopyOnWriteArrayList<Analytics>()

    fun add(analytics: Analytics) {
        // addIfAbsent ignores a sink already registered by equals. The copy-on-write list lets
        // readers iterate while others add.
        this.analytics.addIfAbsent(analytics)
    }

    fun analytics(): List<Analytics> = analytics
}

interface SDKVersionService {
    fun get(): String
}
