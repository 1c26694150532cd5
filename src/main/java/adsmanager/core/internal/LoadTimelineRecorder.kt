package adsmanager.core.internal

import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Ad-load timeline recorder: records every [LoadEvent] it receives into a lock-free bounded deque
 * and logs it at debug level. Timestamps are relative to the first recorded event. Bounded to
 * [capacity]; the oldest entries are dropped first. Exposed via [snapshot].
 */
class LoadTimelineRecorder(
    /** Maximum retained entries (oldest evicted first). */
    private val capacity: Int = 500
) : LoadEventListener {

    data class Entry(
        val elapsedMs: Long,
        val adType: AdType,
        val adUnitId: String,
        val transition: String,
        val detail: String,
    )

    /**
     * A separate counter is kept because ConcurrentLinkedDeque.size() walks the whole deque and
     * isn't exact under concurrent changes.
     */
    private val entries = ConcurrentLinkedDeque<Entry>()
    private val count = AtomicInteger(0)
    private val startMs = AtomicLong(0L)

    override fun onLoadEvent(event: LoadEvent) {
        /**
         * Only succeeds while the start is 0, so the first event after construction or clear()
         * becomes the time origin.
         */
        startMs.compareAndSet(0L, System.currentTimeMillis())
        /**
         * The clock is read a second time, so the first entry's elapsedMs may be slightly above 0.
         */
        val elapsed = System.currentTimeMillis() - startMs.get()
        entries.addLast(
            Entry(
                elapsedMs = elapsed,
                adType = event.adType,
                adUnitId = event.adUnitId,
                transition = event.transition,
                detail = event.detail,
            ),
        )
        // Evict from the head (lock-free). Each loop check increments the counter, so every
        // iteration takes that increment back again, plus one for the polled entry.
        while (count.incrementAndGet() > capacity) {
            // Another thread may already have emptied the deque. In that case only the loop's own
            // increment is undone.
            if (entries.pollFirst() != null) {
                count.decrementAndGet()
            }
            count.decrementAndGet()
        }
        /**
         * Checked first so the message string is built only when debug logging is on.
         */
        if (WildLogger.isLoggable(LogLevel.DEBUG)) {
            val suffix = if (event.detail.isEmpty()) "" else " ${event.detail}"
            WildLogger.log(
                "[Load] ${event.transition} ad_type=${event.adType} ad_unit=${event.adUnitId}$suffix",
                LogLevel.DEBUG,
            )
        }
    }

    /** An ordered copy of the recorded timeline, oldest first. */
    fun snapshot(): List<Entry> = entries.toList()

    /** Drop all recorded entries. */
    fun clear() {
        entries.clear()
        count.set(0)
        // The next recorded event restarts elapsed time from zero.
        startMs.set(0L)
    }
}
