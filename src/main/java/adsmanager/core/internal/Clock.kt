package adsmanager.core.internal

/** Time source, injectable in tests. */
fun interface Clock {
    fun nowMs(): Long
}

/** Wall-clock time. */
internal object SystemClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
}
