/*
 * Receives broadcasts that carry a serialized NotificationInfo and updates the persisted
 * notification state for them. For DISPLAY_ACTION it loads the state, checks the app version and
 * the icon resources, removes the matching schedule, records a display event and saves. Only when
 * the checks pass does it enqueue NotificationDisplayService with the original JSON extra.
 * DISMISS_ACTION only records a dismiss event. A missing notification or any other action is
 * logged as a warning.
 */
package com.eldatec.libs.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.runBlocking

internal class NotificationBroadcastReceiver: BroadcastReceiver() {

  companion object {
    const val DISMISS_ACTION = "com.eldatec.libs.notifications.action.DISMISS"
    const val OPEN_ACTION = "com.eldatec.libs.notifications.action.OPEN"
    const val DISPLAY_ACTION = "com.eldatec.libs.notifications.action.DISPLAY"

    const val DRAWABLE_CONSTANT = "drawable"
  }

  override fun onReceive(context: Context, intent: Intent) {
    val notificationInfo = NotificationInfo.fromIntent(intent, context)
    // The null check comes first, so the branches below receive a smart-cast non-null
    // NotificationInfo.
    when {
      notificationInfo == null -> Logger.warn(this,"Null Notification info")

      intent.action == DISPLAY_ACTION -> display(context, notificationInfo, intent)

      intent.action == DISMISS_ACTION -> dismiss(context, notificationInfo)

      else -> Logger.warn(this, "Unknown action: %s", intent.action)
    }
  }

  /**
   * runBlocking holds onReceive until the state has been saved and the work enqueued.
   */
  private fun display(context: Context, notificationInfo: NotificationInfo, intent: Intent) = runBlocking {
    Logger.log(this, "Notification displayed: %s", notificationInfo)

    val state = NotificationStatePersistence.load(context)
    val shouldShow = validateNotification(state, context, notificationInfo)
    // The schedule is removed and a display event is recorded even when shouldShow is false.
    state
        .removeSchedule(notificationInfo)
        .addPendingEvent( NotificationEvent.forDisplayEvent(notificationInfo) )

    NotificationStatePersistence.save(context, state)

    if (shouldShow) {
      val serviceIntent = Intent(context, NotificationDisplayService::class.java)
      serviceIntent.putExtra("com.eldatec.libs.notifications.extra.notification_info", intent.getStringExtra("com.eldatec.libs.notifications.extra.notification_info"))

      NotificationDisplayService.enqueueWork(context, serviceIntent)
    }
  }

  private fun validateNotification(state: NotificationState, context: Context, notification: NotificationInfo) : Boolean {
    val versionIdentifier = state.appVersionIdentifier
    val notificationAppVersion = versionIdentifier?.appVersion
    // The check applies only when the state holds a non-empty version; e.g. state "2.0" and
    // notification "1.9" is rejected, while a null or empty state version skips the check.
    if (!notificationAppVersion.isNullOrEmpty() && notificationAppVersion != notification.appVersion) {
      return false
    }

    val resources = context.resources
    // && short-circuits, so the small icon is checked only if the custom resources pass.
    return validateCustomNotification(resources, notification.customNotification) && validateBasicNotification(resources, notification)
  }

  private fun validateCustomNotification(resources: Resources, notification: CustomNotification?): Boolean {
    if (null == notification) {
      return true
    }

    var shouldShow = true
    // Each IMAGE_VIEW_RESOURCE property must name a drawable and other property types are ignored;
    // after a failure the loop goes on, but the result stays false.
    for (property in notification.properties) {
      if (property.type == PropertyType.IMAGE_VIEW_RESOURCE) {
        try {
          // data must be a Double; any other type throws ClassCastException, which is caught below
          // and makes the result false.
          val identifier = (property.data as Double).toInt()
          // throws if the resource doesn't exist
          resources.getResourceName(identifier)
          val resourceTypeName = resources.getResourceTypeName(identifier)
          shouldShow = shouldShow && DRAWABLE_CONSTANT == resourceTypeName
        }
        catch(ext: Exception) {
          Logger.warn(this, ext.message)
          shouldShow = false
        }
      }

    }

    return shouldShow
  }

  private fun validateBasicNotification(resources: Resources, notification: NotificationInfo): Boolean {
    try {
      // An id that resolves to no resource throws Resources.NotFoundException, which is caught and
      // rejects the notification.
      val resourceTypeName = resources.getResourceTypeName(notification.smallIcon)
      return DRAWABLE_CONSTANT == resourceTypeName
    }
    catch(exc: Exception) {
      Logger.warn(this, exc.message)
      return false
    }
  }

  private fun dismiss(context: Context, notificationInfo: NotificationInfo) = runBlocking {
    Logger.log(this, "Notification dismissed: %s", notificationInfo)

    val state = NotificationStatePersistence.load(context)
    // Dismissal leaves schedules untouched and only queues an event.
    val updatedState = state
      .addPendingEvent(NotificationEvent.forDismissEvent(notificationInfo))

    NotificationStatePersistence.save(context, updatedState)
  }
}
