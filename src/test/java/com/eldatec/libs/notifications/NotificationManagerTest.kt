/*
 * Drives NotificationManager end to end under Robolectric. build() wires it to analytics, remote
 * config and a default config. Scheduled notifications become AlarmManager alarms, and firing one
 * broadcasts a DISPLAY intent that leaves a pending job; runDisplayJob then runs that job to post
 * the notification. Every display and dismissal posts a notification analytics event, which
 * setUp's listener records as "type code". The tests also cover version filtering, boot
 * rescheduling, FCM token registration and push delivery through PushRoutes, and the permission
 * request activity. setUp resets shared singletons so state does not carry over between tests.
 */
package com.eldatec.libs.notifications

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.app.JobIntentService
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.cyrator.battletanks.WarMachinesUnityPlayerActivity
import com.cyrator.battletanksbeta.R
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.remoteconfig.RemoteConfigBuilder
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubserver.PushRoutes
import stubserver.StandInServer
import com.beltatia.platform.services.analytics.AnalyticsManager as PlatformAnalytics

@RunWith(RobolectricTestRunner::class)
class NotificationManagerTest {
    private lateinit var app: Application
    private val events = mutableListOf<String>()

    /**
     * Given to build() as the app version source, so the running app reports 2.0 and a
     * notification stamped 1.0 differs from it.
     */
    class Version2 : AppVersionIdentifier {
        override val appVersion = "2.0"
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // JobIntentService keeps the job scheduler of the first app it met; each test has its own app
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Dropping the persistence singleton makes each test start from a fresh stored state
        // instead of the previous test's.
        NotificationStatePersistence.instance = null
        // Analytics is initialised with the game activity so that events from
        // NotificationEventSender reach the platform AnalyticsManager listener added below.
        PlatformAnalytics.init(Robolectric.buildActivity(WarMachinesUnityPlayerActivity::class.java).setup().get()).finishInit()
        // the game is in the foreground, so an analytics session is open (no event is queued and replayed)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Runs the main-thread work queued by the init and the resume before the listener starts
        // recording.
        shadowOf(Looper.getMainLooper()).idle()
        PlatformAnalytics.getInstance().addListener(object : AnalyticsListener() {
            override fun onEventPosted(name: String, params: Map<String, String>, isReal: Boolean) {
                // Only notification events are kept, for example "display retention#0" or "dismiss
                // now".
                if (name == NotificationEventSender.EVENT_NAME) events += "${params["type"]} ${params["code"]}"
            }
        })
        PushRoutes.install()
        // Push calls go to this base URL, where PushRoutes records registered devices and
        // deliveries.
        System.setProperty("battletanks.push.url", StandInServer.baseUrl() + "/")
    }

    /**
     * Every test builds through here. The caller's config block runs after the default icon is
     * set, so a test can override it, and userId stays null unless a test passes one.
     */
    private fun build(config: NotificationConfig.() -> Unit = {}, userId: String? = null) =
        NotificationManager.init(app).withAnalyticsManager(AnalyticsManager.getInstance())
            .withRemoteConfig(RemoteConfigBuilder(app).disableABTestInitialization().build())
            .withDefaultConfig(NotificationConfig().apply { defaultIcon = R.drawable.notification_icon }.apply(config))
            .withAppVersionIdentifier(Version2::class.java).withUserId(userId).build()

    /**
     * Polls for up to 10 s, idling the main looper between checks so posted callbacks run while
     * background work goes on. On timeout, the failure message includes the events recorded so
     * far.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private fun shown() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
    private fun jobs() = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs

    /** Runs the display job as the job scheduler would, for the last DISPLAY broadcast. */
    private fun runDisplayJob() {
        // Only the TAG extra of the last DISPLAY broadcast is copied into the work intent, so that
        // extra alone has to carry the notification.
        val display = shadowOf(app).broadcastIntents.last { it.action == NotificationBroadcastReceiver.DISPLAY_ACTION }
        // onHandleWork is protected, so reflection calls it directly on a created service instead
        // of waiting for the job scheduler.
        val work = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        work.invoke(Robolectric.buildService(NotificationDisplayService::class.java).create().get(),
            Intent().putExtra(NotificationInfo.TAG, display.getStringExtra(NotificationInfo.TAG)))
        // Cancelling all jobs keeps this job from satisfying a later jobs() check.
        app.getSystemService(JobScheduler::class.java)!!.cancelAll()
    }

    @Test
    fun retentionNotificationsGetOneAlarmEachThenShowAndClear() {
        build({ retentionTitle = "Come back"; retentionMessages = arrayOf("Tanks ready"); retentionDays = intArrayOf(1, 3) })
        // Two retention days give one alarm each.
        await { alarms().size == 2 }
        // Converts each trigger time to whole days: milliseconds to hours, plus one hour to absorb
        // the few ms since scheduling, divided by 24. For a 1-day alarm checked 50 ms later: 86
        // 399 950 / 3 600 000 = 23, plus 1 is 24, and 24 / 24 = 1.
        val days = alarms().map { ((it.triggerAtTime - System.currentTimeMillis()) / 3_600_000 + 1) / 24 }.sorted()
        assertEquals(listOf(1L, 3L), days)

        // The earliest alarm is the day-1 one, fired by sending its PendingIntent directly.
        val fired = alarms().minBy { it.triggerAtTime }
        fired.operation!!.send()
        await { jobs().isNotEmpty() }
        runDisplayJob()
        val notification = shown().single()
        assertEquals("Come back" to "Tanks ready", shadowOf(notification).contentTitle to shadowOf(notification).contentText)
        // No channel was configured, so the display service falls back to its default channel.
        assertEquals(NotificationDisplayService.DEFAULT_CHANNEL, notification.channelId)
        await { events == listOf("display retention#0") }

        // clearSchedules cancels the remaining day-3 alarm and empties the stored schedule list.
        NotificationManager.getInstance().clearSchedules("retention")
        assertEquals(listOf(fired.triggerAtTime), alarms().map { it.triggerAtTime }) // the fired one stays in the shadow
        // getState hands the stored state to a callback, where the schedule list must be empty
        // after the clear.
        NotificationManager.getInstance().stateRetriever.getState { assertTrue(it.schedules.isEmpty()) }
    }

    @Test
    fun receiverDropsOtherVersionsAndRecordsDismissals() {
        build()
        // Stamped 1.0, while Version2 makes the running app 2.0.
        val other = NotificationInfo().withCode("old").withTitle("t").withText("x").withSmallIcon(R.drawable.notification_icon)
            .withAppVersion("1.0")
        NotificationBroadcastReceiver().onReceive(app, NotificationManager.getInstance().createDisplayIntent(other))
        // A string resource is given as an image resource, so this custom layout has no valid
        // image.
        val notAnImage = CustomNotification(app.packageName, R.drawable.notification_icon,
            listOf(CustomNotification.Property(1, PropertyType.IMAGE_VIEW_RESOURCE, R.string.app_name)))
        val custom = NotificationInfo().withCode("custom").withSmallIcon(R.drawable.notification_icon).withAppVersion("2.0")
            .withCustomNotification(notAnImage)
        NotificationBroadcastReceiver().onReceive(app, NotificationManager.getInstance().createDisplayIntent(custom))
        // No job is pending, so neither broadcast reached the display service; the events checked
        // below show both still post a display event.
        assertTrue(jobs().isEmpty())

        NotificationManager.getInstance().notify(NotificationInfo().withCode("now").withTitle("t").withText("x"))
        await { jobs().isNotEmpty() }
        runDisplayJob()
        // The shown notification's delete intent is the dismissal broadcast, and feeding it to the
        // receiver records "dismiss now".
        val dismiss = shadowOf(shown().single().deleteIntent).savedIntent
        NotificationBroadcastReceiver().onReceive(app, dismiss)
        await { events == listOf("display old", "display custom", "display now", "dismiss now") }
    }

    @Test
    fun largeIconAndBigPictureArePosted() {
        build()
        NotificationManager.getInstance().notify(NotificationInfo().withCode("big").withTitle("t").withText("x")
            .withLargeIcon(R.drawable.notification_icon).withBigPicture(R.drawable.notification_icon).withBigPictureTitle("Big"))
        await { jobs().isNotEmpty() }
        runDisplayJob()
        val notification = shown().single()
        assertNotNull(notification.getLargeIcon())
        // The big-picture title is stored in the extras under EXTRA_TITLE_BIG, the key
        // BigPictureStyle uses for the expanded view.
        assertEquals("Big", notification.extras.getString(Notification.EXTRA_TITLE_BIG))
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE))
    }

    @Test
    fun bootReschedulesStoredNotifications() {
        build()
        // A 4-hour delay gives exactly one alarm, whose time is kept for the comparison after
        // boot.
        NotificationManager.getInstance().notify(NotificationInfo().withCode("crate").withTitle("t").withText("x").withDelayInHours(4))
        await { alarms().size == 1 }
        val at = alarms().single().triggerAtTime
        alarms().forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        // a reboot drops the alarms; the stored state (kept in memory here: earlier tests' managers may
        // still write the shared state file) keeps the schedule

        NotificationBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot receiver must re-create the alarm at the stored trigger time, not 4 hours from
        // now.
        await { alarms().map { it.triggerAtTime } == listOf(at) }
    }

    @Test
    fun fcmTokenIsRegisteredAndPushesBecomeNotifications() {
        // Remote notifications are enabled here, and userId u1 is what the server files the FCM
        // token under.
        build({ isRemoteEnabled = true; gcmAppName = "tanks" }, userId = "u1")
        val fcm = Robolectric.buildService(FcmMessageListenerService::class.java).create().get()
        // A new token is sent to the server, where PushRoutes records it under u1.
        fcm.onNewToken("token-1")
        await { PushRoutes.devices["u1"] == "token-1" }

        // The server records a delivery to the token registered for u1, carrying title and body as
        // data.
        NotificationManager.getInstance().sendPush("u1", "Gift", mapOf("body" to "A crate"))
        await { PushRoutes.deliveries.any { it.token == "token-1" && it.data == mapOf("title" to "Gift", "body" to "A crate") } }

        // An incoming data message with title and body becomes a local notification through the
        // same display job.
        fcm.onMessageReceived(RemoteMessage.Builder("token-1").setData(mapOf("title" to "Gift", "body" to "A crate")).build())
        await { jobs().isNotEmpty() }
        runDisplayJob()
        assertEquals("Gift" to "A crate", shadowOf(shown().single()).let { it.contentTitle to it.contentText })

        // Turning remote off in the stored config makes the next message send no DISPLAY
        // broadcast, which the unchanged broadcast count shows.
        NotificationManager.getInstance().stateRetriever.getState { it.config!!.isRemoteEnabled = false }
        val broadcasts = shadowOf(app).broadcastIntents.size
        fcm.onMessageReceived(RemoteMessage.Builder("token-1").setData(mapOf("title" to "Hidden")).build())
        assertEquals(broadcasts, shadowOf(app).broadcastIntents.size)
    }

    @Test
    fun permissionIsAskedThroughGetPermissionsActivity() {
        // With notifications disabled, hasPermission() reports false.
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        val manager = build()
        assertFalse(manager.hasPermission())
        manager.requestPermission()
        val request = shadowOf(app).nextStartedActivity
        // requestPermission starts GetPermissionsActivity with POST_NOTIFICATIONS as its
        // permissions extra.
        assertEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS).toList(), request.getStringArrayExtra("permissions")!!.toList())

        val activity = Robolectric.buildActivity(GetPermissionsActivity::class.java, request).setup().get()
        // Delivers a granted result for that permission; the activity then finishes and logs
        // "given" under the permission_request tag.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals("given", ShadowLog.getLogsForTag("permission_request").single().msg)
    }
}
