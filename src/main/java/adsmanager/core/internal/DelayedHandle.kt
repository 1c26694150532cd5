package adsmanager.core.internal

/** Cancels a scheduled run. */
fun interface DelayedHandle {
    fun cancel()
}
