package com.eldatec.libs.analytics

/**
 *  Listener for analytic events boundaries.
 */
open class AnalyticsListener {
    /**
     * Called when an event is posted in the analytics system.
     *
     * @param name event name.
     * @param params key-value attributes associated with the event.
     * @param shouldDeliverOnNextOpen whether the event was sent with the `shouldDeliverOnNextOpen` flag.
     */
    open fun onEventPosted(name: String, params: Map<String,String>, shouldDeliverOnNextOpen: Boolean){ /*open*/ }

    /**
     * Called at the end of an analytics session.
     */
    open fun onSessionEnded() { /*open*/ }

    /**
     * Called at the beginning of an analytics session.
     */
    open fun onSessionStarted(){ /*open*/ }
}
