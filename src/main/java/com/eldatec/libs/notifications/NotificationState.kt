package com.eldatec.libs.notifications

import com.eldatec.libs.core.EventManager

/**
 * What the library keeps between runs (NotificationState.txt, Gson): the config, push
 * registration, scheduled notifications and the events not yet sent to analytics.
 */
class NotificationState {
    var config: NotificationConfig? = null
    var enabled = true
    var gcmToken: String? = null
    var userId: String? = null
    var optOuts: MutableList<String>? = null
    /** When the token was registered with the push server; 0 asks for a new registration. */
    var registeredOnTfg: Long = 0
    private val scheduled: MutableList<NotificationInfo?> = mutableListOf()
    val pendingEvents: MutableList<NotificationEvent> = mutableListOf()
    /** Class names, since the state is read back in processes that the game did not set up. */
    var appVersionIdentifierClass: String? = null
    var pushNotificationCustomizerClass: String? = null

    val schedules: List<NotificationInfo?>
        get() = ArrayList(scheduled)

    val appVersionIdentifier: AppVersionIdentifier?
        get() = create(appVersionIdentifierClass)

    val pushNotificationCustomizer: PushNotificationCustomizer?
        get() = create(pushNotificationCustomizerClass)

    @Synchronized
    fun addSchedule(info: NotificationInfo) {
        scheduled.remove(info)
        scheduled.add(info)
    }

    @Synchronized
    fun removeSchedule(info: NotificationInfo): NotificationState {
        scheduled.remove(info)
        return this
    }

    fun addPendingEvent(event: NotificationEvent): NotificationState {
        synchronized(this) { pendingEvents.add(event) }
        EventManager.get().post(NotificationEventAddedEvent())
        return this
    }

    private fun <T> create(className: String?): T? {
        @Suppress("UNCHECKED_CAST")
        return className?.let { Class.forName(it).getDeclaredConstructor().newInstance() as T }
    }

    class NotificationEventAddedEvent
}
