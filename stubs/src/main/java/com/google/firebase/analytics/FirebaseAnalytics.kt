/* Stand-in for Firebase Analytics (not served by any registry): called members only; keeps the events it is sent. */
package com.google.firebase.analytics

import android.os.Bundle
import com.google.firebase.Firebase
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {
    /**
     * Events are only kept and printed, never uploaded or checked against naming rules as by the
     * real SDK.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
        println("Firebase Analytics stand-in: $name ${params?.keySet()?.associateWith { params.get(it) }}")
    }

    object Param {
        const val AD_PLATFORM = "ad_platform"
        const val AD_SOURCE = "ad_source"
        const val AD_UNIT_NAME = "ad_unit_name"
        const val AD_FORMAT = "ad_format"
        const val CURRENCY = "currency"
        const val VALUE = "value"
    }

    companion object {
        @JvmField val events = CopyOnWriteArrayList<Pair<String, Bundle?>>()
        internal val instance = FirebaseAnalytics()
    }
}

val Firebase.analytics: FirebaseAnalytics get() = FirebaseAnalytics.instance
