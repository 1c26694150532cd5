/*
 * Each class is one step run on the loaded NotificationState, which it receives as its function
 * argument. The steps fill the state from the builder, store a config, set opt-outs, show or
 * schedule a notification, and send pending events. SetConfig and DisplayLater always save the
 * state afterwards; OnEventReceived saves it only when it sent events. The other steps do not save
 * it themselves. OnEventReceived sends nothing until InitialState has created the event sender.
 */
package com.eldatec.libs.notifications

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger
import com.eldatec.libs.notifications.network.NotificationApi

/** Sets up the state as the builder says, once it is loaded. */
internal class InitialStateCallback(
    private val userId: String?,
    private val optOuts: MutableList<String>?,
    private val enabled: Boolean,
    private val customizerClass: Class<out PushNotificationCustomizer>?,
    private val versionIdentifierClass: Class<out AppVersionIdentifier>?,
    private val manager: NotificationManager,
    private val analyticsManager: AnalyticsManager,
    private val context: Context,
    private val notificationApi: NotificationApi
) : (NotificationState) -> Unit {

    override fun invoke(state: NotificationState) {
        // A null user id or opt-out list keeps the saved value. The enabled flag and both class
        // names are always overwritten, so a null class clears the stored name.
        userId?.let { state.userId = it }
        optOuts?.let { state.optOuts = it }
        state.enabled = enabled
        state.pushNotificationCustomizerClass = customizerClass?.name
        state.appVersionIdentifierClass = versionIdentifierClass?.name
        // The sender is set first, so the OnEventReceivedCallback below finds it and does not
        // return early.
        manager.notificationEventSender = NotificationEventSender(analyticsManager)
        FcmController.instance = FcmController(context.applicationContext, manager.stateRetriever, notificationApi)
        // events recorded while the game was not running
        OnEventReceivedCallback(manager).invoke(state)
    }
}

internal class SetConfigCallback(private val config: NotificationConfig, private val manager: NotificationManager) :
    (NotificationState) -> Unit {

    override fun invoke(state: NotificationState) {
        state.config = config
        NotificationStatePersistence.save(manager.context, state)
    }
}

internal class EnablePushCallback(private val optOuts: Array<String>?) : (NotificationState) -> Unit {

    override fun invoke(state: NotificationState) {
        // A null array clears the opt-outs. Otherwise the state gets a new list holding the
        // array's entries.
        state.optOuts = optOuts?.toMutableList()
    }
}

/** Shows the notification through the receiver, as an alarm would. */
internal class DisplayNowCallback(private val info: NotificationInfo, private val manager: NotificationManager) :
    (NotificationState) -> Unit {

    override fun invoke(state: NotificationState) {
        if (!state.enabled) return Logger.warn(this, "Can't show: notifications are disabled")
        info.withAppVersion(state.appVersionIdentifier?.appVersion)
        info.prepareForDisplay(manager.context, state)
        // The notification goes out at once, and no schedule is added to the state.
        manager.context.sendBroadcast(manager.createDisplayIntent(info))
    }
}

/**
 * Schedules one alarm per delay. With several delays each gets its own code, "code#index", so
 * that each alarm stands on its own; clearSchedules(code) still takes them all.
 */
internal class DisplayLaterCallback(private val info: NotificationInfo, private val manager: NotificationManager) :
    (NotificationState) -> Unit {

    override fun invoke(state: NotificationState) {
        if (!state.enabled) return Logger.warn(this, "Can't schedule: notifications are disabled")
        val context = manager.context
        val delays = info.getDelayInMillis()
        // One "now" serves all delays, so the alarm times keep the same spacing as the delays.
        val now = System.currentTimeMillis()
        info.withAppVersion(state.appVersionIdentifier?.appVersion)
        // Example: delays 60000 and 120000 with code "daily" at now T give "daily#0" at T+60000
        // and "daily#1" at T+120000. A single delay keeps the plain code.
        for ((index, delay) in delays.withIndex()) {
            info.prepareForDisplay(context, state)
            // The JSON round trip makes a separate copy for each alarm, so setting its code and
            // time leaves info and the other copies unchanged. A copy that fails to parse is
            // skipped.
            val scheduled = NotificationInfo.fromJson(info.toJson(context), context) ?: continue
            if (delays.size > 1) scheduled.withCode("${info.code}#$index")
            scheduled.schedule = now + delay
            // addSchedule removes an equal entry before adding, so scheduling the same info again
            // replaces it.
            state.addSchedule(scheduled)
            manager.schedule(scheduled)
        }
        // One save after the loop, which runs even when every copy was skipped.
        NotificationStatePersistence.save(context, state)
    }
}

/** Sends the pending events to analytics. */
internal class OnEventReceivedCallback(private val manager: NotificationManager) : (NotificationState) -> Unit {

    override fun invoke(state: NotificationState) {
        // Without a sender, the events stay pending for a later call.
        val sender = manager.notificationEventSender ?: return
        // The events are taken and cleared under the state's lock. An event added meanwhile waits
        // for the next call and is not sent twice.
        val events = synchronized(state) { ArrayList(state.pendingEvents).also { state.pendingEvents.clear() } }
        // If nothing was taken, there is no send and no save.
        if (events.isEmpty()) return
        sender.send(events)
        NotificationStatePersistence.save(manager.context, state)
    }
}
