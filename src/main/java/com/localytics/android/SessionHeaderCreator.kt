package com.localytics.android

/** Gives the header that each upload of the Topaz engine carries. */
fun interface SessionHeaderCreator {
    fun createHeader(): Map<String, String>
}
