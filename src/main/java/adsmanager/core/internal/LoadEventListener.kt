package adsmanager.core.internal

/**
 * Sink for ad-load lifecycle [LoadEvent]s. A SAM type so a lambda can be passed.
 */
fun interface LoadEventListener {
    fun onLoadEvent(event: LoadEvent)

    companion object {
        // A no-op listener, for callers that discard events instead of passing null.
        val NONE = LoadEventListener { }
    }
}
