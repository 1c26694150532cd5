/*
 * Supplies remote config by starting a new RemoteConfigDownloader thread on each retrieve call and
 * relaying its result to the caller on the main thread. The wrapping listener is kept in
 * internalListener, replaced on every call, and exposed read-only through
 * internalListenerReference.
 */
package com.eldatec.libs.remoteconfig

import android.content.Context
import android.os.Handler
import android.os.Looper

internal class RemoteConfigOnlineSource(
        private val context: Context,
        private val additionalUrlParams: Map<String, String>?,
        private val debug: Boolean) : RemoteConfigSource {

    private var internalListener: RemoteConfigSource.Listener? = null
    private val mainHandler : Handler

    internal val internalListenerReference: RemoteConfigSource.Listener?
        get() = internalListener

    init {
        // Bound to the main looper, so posted callbacks run on the UI thread no matter which
        // thread built this object.
        this.mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * additionalUrlParams must be non-null here, since the !! below throws NullPointerException
     * otherwise, before any thread starts.
     */
    override fun retrieve(listener: RemoteConfigSource.Listener?) {
        // Wraps the listener so that its callbacks are posted to the main thread
        this.internalListener = object : RemoteConfigSource.Listener {
            override fun onSuccess(payload: String?) {
                // A null caller listener turns the posted callbacks into no-ops.
                mainHandler.post { listener?.onSuccess(payload) }
            }

            override fun onError(error: Exception?) {
                mainHandler.post { listener?.onError(error) }
            }
        }

        (RemoteConfigDownloader(this.context
                , this.additionalUrlParams!!, internalListener!!, this.debug)).start()
    }
}
