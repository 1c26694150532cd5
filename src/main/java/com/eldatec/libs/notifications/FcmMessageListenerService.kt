/*
 * Handles Firebase Cloud Messaging token refreshes and incoming data messages for the
 * notifications library. A new token is written into the persisted notification state with
 * registeredOnTfg reset to 0, and then registration is requested from the FcmController instance
 * if one exists. An incoming message is checked against the stored config, and its data map
 * becomes a NotificationInfo that a configured customizer may change. The result is prepared for
 * display, serialized to JSON and sent as an explicit DISPLAY_ACTION broadcast to
 * NotificationBroadcastReceiver, which decides whether it is actually shown.
 */
package com.eldatec.libs.notifications

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.eldatec.libs.core.Logger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class FcmMessageListenerService: FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    Logger.log(this, "FCM token received")

    // Dispatchers.Unconfined starts the coroutine on the calling thread, and the save comes before
    // requestRegistration, so the stored state already holds the new token when registration is
    // asked for.
    CoroutineScope(Dispatchers.Unconfined).launch {
      val state = NotificationStatePersistence.load(applicationContext)
      state.run {
        gcmToken = token
        registeredOnTfg = 0
        NotificationStatePersistence.save(applicationContext, this)
        FcmController.instance?.requestRegistration()
      }
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    // runBlocking keeps onMessageReceived from returning until the state has been loaded and the
    // broadcast sent.
    runBlocking {
      val piggyBack = message.data
      try {
        Logger.log(this, "FCM message received; from=%s, data=%s", message.from, piggyBack);

        val state = NotificationStatePersistence.load(applicationContext)
        val notificationConfig = state.config
        // Only an explicit false blocks the message; a null config lets it through.
        if (notificationConfig?.shouldShowRemoteNotifications() == false) {
          // we're not allowed to show this notification
          Logger.warn<Any>(this, "Won't show remote notification: feature disabled")
          return@runBlocking
        }

        var title: String? = null
        var subtitle : String? = null
        // Text falls back from subtitle to body to title, e.g. {title:"A", body:"B"} gives title
        // "A" and text "B"; without a "title" key both stay null even if "body" is present.
        if (piggyBack.containsKey("title")) {
          title = piggyBack["title"]
          subtitle = title
          if (piggyBack.containsKey("subtitle")) subtitle = piggyBack["subtitle"]
          else if (piggyBack.containsKey("body")) subtitle = piggyBack["body"]
        }

        var campaignId: String? = null
        if (piggyBack.containsKey("jobId"))
          campaignId = piggyBack["jobId"]

        val notification = NotificationInfo().apply {
          withTitle(title)
          withText(subtitle)
          withCampaignId(campaignId)
          // Each message gets a new random UUID as its code.
          withCode(generatePushNotificationCode())
          withRemote(true)
          withTargetMain(true)
        }

        notificationConfig?.run {
          defaultIcon?.let { notification.withSmallIcon(it) }
        }
        notification.withAppVersion(state.appVersionIdentifier?.appVersion)

        (state.pushNotificationCustomizer)?.run {

          // The customizer gets every data entry copied into a Bundle as string extras.
          val extra = Bundle()
          for ((key, value) in piggyBack) { extra.putString(key , value) }

          customize(this@FcmMessageListenerService, notification, extra)
        }

        // Preparation runs after customization, so it works on whatever the customizer changed.
        notification.prepareForDisplay(applicationContext, state)

        val broadcast = Intent(NotificationBroadcastReceiver.DISPLAY_ACTION)
        broadcast.setClass(this@FcmMessageListenerService, NotificationBroadcastReceiver::class.java)
        // NotificationBroadcastReceiver.display copies this same extra key into the display
        // service intent.
        broadcast.putExtra("com.eldatec.libs.notifications.extra.notification_info", notification.toJson(this@FcmMessageListenerService))
        sendBroadcast(broadcast)
      } catch (ext : Exception) {
        /* errors while handling a remote message are logged and the message is dropped */
        Logger.warn<Any>(this, "Failed to handle remote notification: " + ext)
      }
    }
  }

  fun generatePushNotificationCode(): String {
    return UUID.randomUUID().toString()
  }

}
