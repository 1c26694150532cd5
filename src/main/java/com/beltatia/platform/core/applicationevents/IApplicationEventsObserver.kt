package com.beltatia.platform.core.applicationevents

/** Unity's observer of the app's activity and memory events (an AndroidJavaProxy). */
interface IApplicationEventsObserver {
    fun onActivityCreated()
    fun onActivityResumed()
    fun onActivityStopped()
    fun onActivityDestroyed()
    fun onMemoryEvent(level: Int)
}
