/*
 * A time source with a wall clock clamped so it never runs backwards, a helper for elapsed time,
 * and a restartable Stopwatch based on System.nanoTime.
 */
package com.brirarix.libs.ads.core.infrastructure.device.time

import java.util.concurrent.TimeUnit

interface Timer {
    fun currentTimeMillis(): Long
    fun elapsedTimeSince(timestamp: Long, timeUnit: TimeUnit): Long
    fun createStopwatch(): Stopwatch
}

/**
 * Wall-clock milliseconds that never go backwards within the process.
 */
object MonotonicTimer : Timer {
    private var last = 0L

    @Synchronized
    override fun currentTimeMillis(): Long {
        // If the system clock moves back, the previous value is returned until the clock catches
        // up.
        last = maxOf(last, System.currentTimeMillis())
        return last
    }

    override fun elapsedTimeSince(timestamp: Long, timeUnit: TimeUnit): Long =
        timeUnit.convert(currentTimeMillis() - timestamp, TimeUnit.MILLISECONDS)

    override fun createStopwatch(): Stopwatch = Stopwatch()
}

class Stopwatch {
    private var startNanos = 0L
    private var stopNanos = -1L

    fun start(): Stopwatch {
        startNanos = System.nanoTime()
        stopNanos = -1L
        return this
    }

    fun stop(): Stopwatch {
        stopNanos = System.nanoTime()
        return this
    }

    /**
     * While the stopwatch is running it measures up to now; after stop the value is fixed, and
     * start clears the stop again.
     */
    fun elapsed(timeUnit: TimeUnit): Long =
        timeUnit.convert((if (stopNanos < 0) System.nanoTime() else stopNanos) - startNanos, TimeUnit.NANOSECONDS)
}
