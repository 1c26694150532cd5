/*
 * Sends the device's FCM token to the push server from a background coroutine. requestRegistration
 * reads the notification state and goes on only if remote notifications are enabled and no
 * registration time is stored. It takes the Firebase token, or else the stored one. On success,
 * the token and the current time are saved in the state, and that saved time stops later calls
 * from registering again.
 */
package com.eldatec.libs.notifications

import android.content.Context
import com.eldatec.libs.core.Logger
import com.eldatec.libs.notifications.network.NotificationApi
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Registers the device's FCM token with the push server, once per token, while remote
 * notifications are enabled.
 */
internal class FcmController(
    private val context: Context,
    private val stateRetriever: NotificationStateRetriever,
    private val notificationApi: NotificationApi
) {

    fun requestRegistration() {
        CoroutineScope(Dispatchers.IO).launch {
            var registration: NotificationState? = null
            // Only a state with remote enabled and registeredOnTfg still 0 is kept; any other
            // leaves registration null, and the coroutine ends.
            stateRetriever.getState { state ->
                if (state.config?.isRemoteEnabled == true && state.registeredOnTfg == 0L) registration = state
            }
            val state = registration ?: return@launch
            // Falls back to the last token stored in the state when Firebase gives none.
            val token = firebaseToken() ?: state.gcmToken
            if (token == null) {
                Logger.log(this@FcmController, "No FCM token yet")
                return@launch
            }
            try {
                if (notificationApi.registerToken(token, state.userId, state.optOuts, context.packageName, context)) {
                    state.gcmToken = token
                    state.registeredOnTfg = System.currentTimeMillis()
                    NotificationStatePersistence.save(context, state)
                    Logger.log(this@FcmController, "FCM token registered")
                } else {
                    Logger.warn(this@FcmController, "FCM token registration refused")
                }
            } catch (e: Exception) {
                Logger.warn(this@FcmController, "FCM token registration failed", e)
            }
        }
    }

    /** The token from Firebase, or null where Firebase is not set up (no google-services config). */
    private fun firebaseToken(): String? = try {
        // Blocks this IO thread for up to 30 seconds; a timeout lands in the catch and gives null.
        Tasks.await(FirebaseMessaging.getInstance().token, 30, TimeUnit.SECONDS)
    } catch (e: Exception) {
        Logger.log(this, "FCM token unavailable: %s", e.toString())
        null
    }

    companion object {
        var instance: FcmController? = null
    }
}
