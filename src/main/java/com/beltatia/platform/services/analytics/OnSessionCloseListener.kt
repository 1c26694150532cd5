package com.beltatia.platform.services.analytics

import com.localytics.android.TopazClient

/** Told when an analytics session has been closed. */
fun interface OnSessionCloseListener {
    fun onSessionClose()

    companion object {
        /** Uploads what the closed session recorded. */
        fun createDefaultSessionCloseListener(): OnSessionCloseListener =
            OnSessionCloseListener { TopazClient.triggerAllEventsUpload() }
    }
}
