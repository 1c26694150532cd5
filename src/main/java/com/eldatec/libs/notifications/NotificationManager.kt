/*
 * Validates, shows and schedules local notifications, keeps a single global instance, and forwards
 * push registration and sending to FCM and a network API. Every read or change of persisted data
 * goes through NotificationStateRetriever.getState callbacks, and changes are written back with
 * NotificationStatePersistence.save. The full constructor sets the instance, resets notifications
 * and schedules, and applies the "TFGNotifications" remote config, which may queue retention
 * notifications. notify checks each request on a single-thread executor, then passes it to
 * displayNow or to displayLater depending on its timestamp flag. Scheduled alarms are keyed by the
 * hash of the notification code, so schedule and clearSchedules must build matching
 * PendingIntents.
 */
package com.eldatec.libs.notifications

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.EventListener
import com.eldatec.libs.core.EventManager
import com.eldatec.libs.core.Logger
import com.eldatec.libs.notifications.network.NotificationApi
import com.eldatec.libs.remoteconfig.RemoteConfig
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import me.leolin.shortcutbadger.ShortcutBadger

/** Shows notifications to the user and handles their scheduling */
class NotificationManager: BroadcastReceiver {

    /**
     * Keeps only the application context, so the manager does not hold on to a caller's Activity.
     */
    constructor(context: Context) {
        this.context = context.applicationContext
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        stateRetriever = NotificationStateRetriever(context)
    }

    /**
     * A repeated call only logs a warning, and the newest object still replaces the shared
     * instance.
     */
    constructor(
        context: Context,
        userId: String?,
        optOuts: MutableList<String>?,
        analyticsManager: AnalyticsManager,
        remoteConfig: RemoteConfig,
        defaultConfig: NotificationConfig,
        enabled: Boolean,
        customizerClass: Class<out PushNotificationCustomizer>?,
        versionIdentifierClass: Class<out AppVersionIdentifier>?,
        notificationApi: NotificationApi
    ) : this(context) {
        if (instance != null) {
            Logger.warn(
                this,
                "NotificationManager constructor is being called more than once."
            )
        }
        instance = this
        this.notificationApi = notificationApi
        // The initial user, opt-outs, enabled flag and optional classes are handed to
        // InitialStateCallback before the clear and config steps that follow.
        stateRetriever.getState(InitialStateCallback(userId, optOuts, enabled, customizerClass, versionIdentifierClass, this, analyticsManager, context, notificationApi)
        )
        // clear runs on the executor, so the cancelling of shown notifications, the badge and all
        // schedules happens after this constructor has queued it.
        clear()
        // ensure we do not have old Analytics listeners
        EventManager.get().unregister(NotificationAnalyticsEventListener::class.java)
        EventManager.get().register(NotificationAnalyticsEventListener())

        // The default is defined only if none exists yet, so a second construction keeps the first
        // default config.
        if (!remoteConfig.hasDefaultValue("TFGNotifications")) {
            remoteConfig.defineDefaultValue(
                "TFGNotifications",
                defaultConfig
            )
        }
        // The cast throws ClassCastException if the stored data is not a NotificationConfig.
        setConfig(remoteConfig.getData("TFGNotifications") as NotificationConfig)
        remoteConfig.registerListener(RemoteConfigListener(remoteConfig, this))
    }

    /**
     * Synchronized on this instance, so two config updates cannot interleave.
     */
    @Synchronized
    internal fun setConfig(config: NotificationConfig) {
        Logger.log(this, "Applying notification config: %s", config)
        // infer default title from app name
        if (TextUtils.isEmpty(config.defaultTitle)) {
            val packageManager: PackageManager = context.packageManager
            val applicationInfo: ApplicationInfo = context.applicationInfo
            // Uses the app's label as the title, for example the launcher name, when the config
            // has none.
            config.defaultTitle = applicationInfo.loadLabel(packageManager).toString()
        }

        // drop the retention schedule when config is set up, then re-schedule it if necessary
        stateRetriever.getState(SetConfigCallback(config, this))
        // Removes the "retention" schedule and any "retention#N" copies before the enabled check,
        // so a disabled config leaves no retention alarms.
        clearSchedules(RETENTION_CODE)

        if (!config.isEnabled) {
            return
        }

        if (config.shouldScheduleRetentionNotifications()) {
            Logger.log(this, "Scheduling retention notifications")
            // The `!!` operators throw NullPointerException if the config lacks a default icon or
            // retention days; the days array is spread into one delay per entry.
            notify(
                NotificationInfo()
                    .withCode(RETENTION_CODE)
                    .withSmallIcon(config.defaultIcon!!)
                    .withTitle(config.retentionTitle)
                    .withRandomTexts(config.retentionMessages)
                    .withDelayInDays(*config.retentionDays!!)
                    .withTargetMain(true)
            )
        }

        if (config.isRemoteEnabled) {
            // request Firebase Cloud Messaging registration
            Logger.log(this, "Checking GCM registration")
            // The safe call makes this a no-op when no FcmController instance exists.
            FcmController.instance?.requestRegistration()
        }
    }

    @Synchronized
    fun enablePush(userId: String?) {
        stateRetriever.getState { state: NotificationState ->
            if (Logger.isEnabled()) {
                var optOutsString = ""
                // Joins the opt-outs with ", ", so ["a", "b"] gives "a, b". This only runs when
                // logging is enabled.
                for (i in state.optOuts.orEmpty()) {
                    optOutsString += (if (optOutsString.isEmpty()) "" else ", ") + i
                }
                Logger.log(
                    this@NotificationManager,
                    "Enabling push notifications for user: %s. With opOuts: {%s}",
                    userId,
                    optOutsString
                )
            }

            // tag for re-registration
            state.config?.isRemoteEnabled = true
            state.userId = userId
            state.registeredOnTfg = 0

            // The state is saved before registration is requested, so the reset registration flag
            // is already persisted when FCM registration starts.
            NotificationStatePersistence.save(context, state)

            FcmController.instance?.requestRegistration()
        }
    }

    @Synchronized
    fun enablePush(userId: String?, optOuts: Array<String>?) {
        // Opt-outs are passed to EnablePushCallback first; the nested synchronized enablePush call
        // reuses the monitor this thread already holds.
        stateRetriever.getState(EnablePushCallback(optOuts))

        enablePush(userId)
    }

    fun notify(info: NotificationInfo?) {
        // Checks run on the single-thread executor, so notify calls are handled in the order they
        // were made.
        executor.execute(Runnable {
            stateRetriever.getState { state: NotificationState ->
                if (info == null) {
                    Logger.warn(this@NotificationManager, "Can't show: null NotificationInfo given")
                    return@getState
                }

                // A missing config counts as enabled; only an explicit disabled config blocks the
                // notification.
                if (state.config != null && !state.config!!.isEnabled) {
                    Logger.warn(this@NotificationManager, "Can't show: notifications are disabled")
                    return@getState
                }

                // A smallIcon of 0 means no icon was set, and the request is rejected only when
                // the config has no default icon either.
                if (info.smallIcon == 0 && state.config?.defaultIcon == null) {
                    Logger.warn(
                        this@NotificationManager,
                        "Can't show: NotificationInfo must have a small icon, or the config should specify a default one"
                    )
                    return@getState
                }

                if (TextUtils.isEmpty(info.code)) {
                    Logger.warn(
                        this@NotificationManager,
                        "Can't show: NotificationInfo must have a code"
                    )
                    return@getState
                }

                // A standard notification needs a title (or a default title) and a text or random
                // texts. A custom one needs a package name and a non-zero remote view id.
                if (info.customNotification == null) {
                    if (TextUtils.isEmpty(info.title) &&
                        TextUtils.isEmpty(if (state.config != null) state.config!!.defaultTitle else null)
                    ) {
                        Logger.warn(
                            this@NotificationManager,
                            "Can't show: NotificationInfo must have a title, or the remote config should specify a default title"
                        )
                        return@getState
                    }
                    if (info.text.isNullOrEmpty() && info.randomTexts.isNullOrEmpty()) {
                        Logger.warn(
                            this@NotificationManager,
                            "Can't show: NotificationInfo must have: text or randomTexts"
                        )
                        return@getState
                    }
                } else if (info.customNotification?.packageName.isNullOrEmpty()) {
                    Logger.warn(
                        this@NotificationManager,
                        "Can't show: CustomNotification must have a package name"
                    )
                    return@getState
                } else if (info.customNotification != null && info.customNotification!!.remoteViewId == 0) {
                    Logger.warn(
                        this@NotificationManager,
                        "Can't show: CustomNotification must have a valid remote view id"
                    )
                    return@getState
                }

                // Timestamped requests go to displayLater; all others are displayed at once.
                if (info.isTimestamped) {
                    displayLater(info)
                } else {
                    displayNow(info)
                }
            }
        })
    }

    /**
     * Sends a push message to a user
     *
     * @param toUserId registered user to receive the FCM
     * @param messageName name of the FCM message
     * @param messageParams optional parameters of the FCM message
     */
    fun sendPush(
        toUserId: String?,
        messageName: String?,
        messageParams: Map<String, String>?
    ) {
        // Null arguments become empty strings or an empty map. Nothing is sent when
        // notificationApi is null, which is the case after the one-argument constructor.
        stateRetriever.getState { state: NotificationState ->
            val gcmAppName =
                if (state.config != null) state.config!!.gcmAppName else null
            notificationApi?.sendPush(
                toUserId ?: "",
                messageName ?: "",
                messageParams ?: emptyMap(),
                gcmAppName ?: ""
            )
        }
    }

    internal fun displayNow(info: NotificationInfo) {
        stateRetriever.getState(DisplayNowCallback(info, this))
    }

    internal fun displayLater(info: NotificationInfo) {
        stateRetriever.getState(DisplayLaterCallback(info, this))
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    internal fun schedule(info: NotificationInfo) {
        Logger.log(this, "Scheduling notification: %s", info.code)
        val intent = createDisplayIntent(info)
        // The request code is the hash of the code (0 for a null code), so scheduling the same
        // code again replaces the earlier alarm. Two codes with equal hashes share one
        // PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            info.code?.hashCode() ?: 0,
            intent,
            NotificationUtils.getPendingIntentFlag()
        )

        try {
            // No alarm is set when the schedule time is null. Exceptions from AlarmManager are
            // only logged, and the notification then stays unscheduled.
            info.schedule?.let {
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    it,
                    pendingIntent
                )
            }
        } catch (e: Exception) {
            Logger.log(this, e.message)
        }
    }

    internal fun createDisplayIntent(info: NotificationInfo): Intent {
        // The action and target class must stay the same as in clearSchedules, because
        // PendingIntent matching compares them and ignores extras.
        val intent = Intent("com.eldatec.libs.notifications.action.DISPLAY")
        intent.setClass(context, NotificationBroadcastReceiver::class.java)
        // The whole NotificationInfo travels as JSON in this extra.
        intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson(context))
        return intent
    }

    @Synchronized
    fun clear() {
        executor.execute {
            Logger.log(this, "Clearing all notifications")

            // Cancels every notification this app has posted, not only the ones created through
            // this manager.
            NotificationManagerCompat.from(context).cancelAll()

            ShortcutBadger.removeCount(context)

            clearSchedules(null) // also removes schedules
        }
    }

    fun clearSchedules(code: String?) {
        stateRetriever.getState { state: NotificationState ->
            Logger.log(this, "Clearing schedules by code: %s", code)

            // filterNotNull returns a new list, so removeSchedule can change the state while the
            // loop runs.
            for (info in state.schedules.filterNotNull()) {
                // A null code matches every schedule; a code also takes its "code#index" copies.
                if (code == null || code == info.code || info.code?.startsWith("$code#") == true) {
                    Logger.log(this, "Cancelling scheduled notification: %s", info)
                    val intent = Intent("com.eldatec.libs.notifications.action.DISPLAY")
                    intent.setClass(
                        context,
                        NotificationBroadcastReceiver::class.java
                    )
                    // This rebuilds the same action, class and request code as schedule, so cancel
                    // finds the pending alarm even though this intent has no extras.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        info.code?.hashCode() ?: 0,
                        intent,
                        NotificationUtils.getPendingIntentFlag()
                    )
                    alarmManager.cancel(pendingIntent)
                    state.removeSchedule(info)
                }
            }

            // The state is saved even when no schedule matched.
            NotificationStatePersistence.save(context, state)
        }
    }

    val isBadgeSupported: Boolean
        get() = ShortcutBadger.isBadgeCounterSupported(context)

    @Synchronized
    fun reschedule() {
        // Each schedule is cancelled and removed, set again with AlarmManager, and added back;
        // clearSchedules with its code also drops that code's "code#N" copies.
        stateRetriever.getState { state: NotificationState ->
            Logger.log(this, "Rescheduling notifications")

            for (info in state.schedules.filterNotNull()) {
                clearSchedules(info.code)
                schedule(info)
                state.addSchedule(info)
            }

            NotificationStatePersistence.save(context, state)
        }
    }

    /**
     * A single thread keeps notify and clear tasks in the order they were submitted.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val context: Context
    private val alarmManager: AlarmManager
    internal val stateRetriever: NotificationStateRetriever
    /**
     * Set only by the full constructor; sendPush does nothing while it is null.
     */
    private var notificationApi: NotificationApi? = null
    internal var notificationEventSender: NotificationEventSender? = null

    /**
     * Below API 33 this returns true without asking the system.
     */
    fun hasPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } else {
            true
        }

    fun requestPermission() {
        // Does nothing when permission is already granted or the device is below API 33.
        if (!hasPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Set up the intent filter
            val filter = IntentFilter()
            filter.addAction("GetPermissionsActivity.permissions_granted")
            filter.addAction("GetPermissionsActivity.permissions_denied")

            // Register the NotificationManager instance with the context, for the broadcast events
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)

            // Launch the GetPermissionsActivity
            val intent = Intent(context, GetPermissionsActivity::class.java)
            // NEW_TASK is needed because the activity is started from the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(
                "permissions",
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            )
            context.startActivity(intent)
        }
    }

    /**
     * Either result unregisters this receiver, so each registration serves one request; other
     * actions are ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // Handle broadcast events from the GetPermissionsActivity
        when (intent?.action) {
            "GetPermissionsActivity.permissions_granted" -> {
                context?.unregisterReceiver(this)
                Log.d("permission_request", "given")
            }

            "GetPermissionsActivity.permissions_denied" -> {
                context?.unregisterReceiver(this)
                Log.d("permission_request", "denied")
            }
        }
    }

    /**
     * Returns true only for NotificationEventAddedEvent; the inner class keeps a reference to its
     * manager so it can query that manager's state.
     */
    inner class NotificationAnalyticsEventListener : EventListener {
        override fun onEventReceived(event: Any): Boolean {
            // a notification event was added, so the state is fetched again to handle it
            if (event is NotificationState.NotificationEventAddedEvent) {
                stateRetriever.getState(OnEventReceivedCallback(this@NotificationManager))
                return true
            }
            return false
        }
    }

    companion object {
        /**
         * Set by the full constructor; the newest construction wins.
         */
        private var instance: NotificationManager? = null
        /**
         * Base code of the retention schedules; copies use the "retention#N" form that
         * clearSchedules matches.
         */
        const val RETENTION_CODE: String = "retention"

        @JvmStatic
        fun init(context: Context): NotificationManagerBuilder {
            return NotificationManagerBuilder(context)
        }

        @JvmStatic
        fun getInstance(): NotificationManager {
            if (instance == null) {
                throw IllegalStateException("You must init the notification manager module before calling this method. Start by calling NotificationManager.init(context).")
            }
            return instance!!
        }
    }
}
