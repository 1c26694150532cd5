/*
 * Process-wide, bounded, in-memory log of debug events. Every method is synchronized on the single
 * shared instance.
 */
package adsmanager.core.analytics

internal class DebugAnalyticsEventStore private constructor() {
    companion object {
        @JvmStatic
        val shared: DebugAnalyticsEventStore = DebugAnalyticsEventStore()
    }

    private val events = mutableListOf<DebugAnalyticsEvent>()
    private val maxEvents = 1000

    @Synchronized
    fun addEvent(event: DebugAnalyticsEvent) {
        events.add(event)
        // Once the store holds 1000 events, each add drops the oldest, so the size never exceeds
        // maxEvents.
        if (events.size > maxEvents) {
            events.removeAt(0)
        }
    }

    @Synchronized
    fun getEvents(): List<DebugAnalyticsEvent> = events.asReversed().toList()

    @Synchronized
    fun clearEvents() {
        events.clear()
    }
}
