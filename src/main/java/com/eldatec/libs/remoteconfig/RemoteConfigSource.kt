/*
 * Fetches a config payload and reports either the payload or an error to the listener.
 */
package com.eldatec.libs.remoteconfig

internal interface RemoteConfigSource {

    fun retrieve(listener: Listener?)

    interface Listener {
        fun onSuccess(payload: String?)
        fun onError(error: Exception?)
    }
}
