/*
 * Starts loading the persisted state as soon as it is constructed, on an Unconfined coroutine that
 * runs on the constructing thread until it first suspends. getState blocks its caller until that
 * load has finished, while getStateSync returns null until then.
 */
package com.eldatec.libs.notifications

import android.content.Context
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class NotificationStateRetriever(context: Context) {
    private var state: NotificationState? = null

    private val stateLoadJob: Job = CoroutineScope(Dispatchers.Unconfined).launch {
        state = NotificationStatePersistence.load(context)
        Logger.log(this@NotificationStateRetriever, "state loaded")
    }

    // Blocks until the initial load has finished, then hands the state to the action
    fun getState(action: (NotificationState) -> Unit) = runBlocking {
        stateLoadJob.join()
        // The action is skipped if the load failed and left state null.
        state?.let { action(it) }
    }

    fun getStateSync(): NotificationState? {
        return state
    }
}
