/*
 * Points remote config and push at a local StandInServer through system properties and publishes
 * three configs. It then builds RemoteConfig and NotificationManager and steps them: the config
 * fetch joins an A/B test and schedules retention alarms, local notifications are shown and
 * cleared, and an FCM token and push make a round trip through PushRoutes. Last, the legacy GCM
 * plugin registers and handles a message. Jobs are only recorded here, so runDisplayJobs replays
 * the DISPLAY broadcasts into NotificationDisplayService itself. await pumps the main looper and
 * fails after ten seconds.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.cyrator.battletanksbeta.R;
import com.eldatec.googlecloudmessaging.GoogleCloudMessagingPlugin;
import com.eldatec.googlecloudmessaging.MyGcmListenerService;
import com.eldatec.googlecloudmessaging.RegistrationIntentService;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.notifications.FcmMessageListenerService;
import com.eldatec.libs.notifications.NotificationConfig;
import com.eldatec.libs.notifications.NotificationDisplayService;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.RemoteConfigBuilder;
import com.eldatec.libs.remoteconfig.UpdateListener;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Unit;
import stubserver.PushRoutes;
import stubserver.RemoteConfigRoutes;
import stubserver.StandInServer;

/** Remote config with A/B tests, the notification library with FCM push, and the legacy GCM plugin. */
class NotificationsExample {
    static void run() throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        String pkg = activity.getPackageName();
        // start returns the server's base URL. The properties below point the remote config and
        // push clients at it, with a trailing slash for push.
        String server = StandInServer.start();
        RemoteConfigRoutes.install();
        PushRoutes.install();
        System.setProperty("battletanks.remoteconfig.url", server);
        System.setProperty("battletanks.push.url", server + "/");
        // Configs are keyed by package, platform and name. TFGNotifications enables remote
        // notifications and gives two retention days, 1 and 3.
        RemoteConfigRoutes.publish(pkg, "android", "TFGNotifications", "{\"isRemoteEnabled\":true,\"gcmAppName\":\"battletanks\","
                + "\"retentionTitle\":\"Commander!\",\"retentionMessages\":[\"Your tanks miss you\"],\"retentionDays\":[1,3]}");
        RemoteConfigRoutes.publish(pkg, "android", "TFGABTests", "{\"tests\":[{\"name\":\"tank_prices\",\"version\":2,\"group\":\"b\"}]}");
        RemoteConfigRoutes.publish(pkg, "android", "DailyReward", "250");

        // getInstance throws IllegalArgumentException until init. In the full run PlatformExample
        // has already initialized it, so the catch only applies when this example runs alone.
        try {
            com.beltatia.platform.services.analytics.AnalyticsManager.getInstance();
        } catch (IllegalArgumentException notYet) { // the platform example starts analytics
            com.beltatia.platform.services.analytics.AnalyticsManager.init(activity).finishInit();
        }

        // remote config with A/B tests joined in two phases (updates held back, then the retry)
        RemoteConfig rc = new RemoteConfigBuilder(activity).withAnalyticsManager(AnalyticsManager.getInstance())
                .withUpdateListener(new PrintingListener())
                .withABTestListener(success -> Example.print("A/B tests handled: " + success))
                .build();
        // WelcomeText is never published, so getData has only this default to return for it;
        // DailyReward is published as 250 over a default of 100.
        rc.defineDefaultValue("DailyReward", 100);
        rc.defineDefaultValue("WelcomeText", "Welcome");
        // Set before onStart, so the first fetch already runs with updates disallowed.
        rc.getAbTestManager().setUpdatesAllowed(false);

        NotificationConfig defaults = new NotificationConfig();
        defaults.setDefaultIcon(R.drawable.notification_icon);
        NotificationManager notifications = NotificationManager.init(activity).withAnalyticsManager(AnalyticsManager.getInstance())
                .withRemoteConfig(rc).withDefaultConfig(defaults).withUserId("player-1").build();
        // Comparing with getInstance shows whether build registered this manager as the shared
        // instance.
        Example.print("NotificationManager built: " + (NotificationManager.getInstance() == notifications) + ", badge supported: " + notifications.isBadgeSupported());

        rc.onStart();
        // Two DISPLAY alarms are expected because the published retentionDays list has two
        // entries, 1 and 3.
        await(() -> rc.getAbTestManager().getTests().size() == 1 && displayAlarms().size() == 2);
        Example.print("config requests: " + StandInServer.requests.stream().filter(r -> r.path.startsWith("/config")).count()
                + ", joined tests: " + rc.getAbTestManager().getTests());
        Example.print("getData DailyReward=" + rc.getData("DailyReward") + ", WelcomeText=" + rc.getData("WelcomeText"));
        for (ShadowAlarmManager.ScheduledAlarm alarm : displayAlarms()) {
            // Adding a minute before dividing absorbs the time since scheduling. An alarm set one
            // day ahead and read 5 s later gives (86400000 - 5000 + 60000) / 86400000 = 1, where
            // plain division would give 0.
            Example.print("retention alarm in " + (alarm.triggerAtTime - System.currentTimeMillis() + 60_000) / android.text.format.DateUtils.DAY_IN_MILLIS + " day(s)");
        }

        // a notification now, and one later
        notifications.notify(new NotificationInfo().withCode("repair").withTitle("Repairs done").withText("Your tanks are ready")
                .withLargeIcon(R.drawable.notification_icon).withBigPicture(R.drawable.notification_icon));
        // The four-hour delay adds a third DISPLAY alarm. The immediate repair notification needs
        // runDisplayJobs to replay its display, which is why the wait requires both.
        notifications.notify(new NotificationInfo().withCode("crate").withText("Daily crate").withDelayInHours(4));
        await(() -> displayAlarms().size() == 3 && runDisplayJobs() > 0);
        printNotifications();
        notifications.clearSchedules("retention");
        // Once the retention schedules are cleared, the crate's alarm is the one left.
        await(() -> displayAlarms().size() == 1);
        Example.print("clearSchedules(retention): alarms left " + displayAlarms().size());

        // FCM: a new token is registered with the push server, then a user-to-user push arrives
        FcmMessageListenerService fcm = Robolectric.buildService(FcmMessageListenerService.class).create().get();
        fcm.onNewToken("fcm-token-1");
        // The new token reaches the push server, which records the device under the user id given
        // to the builder, player-1.
        await(() -> PushRoutes.devices.containsKey("player-1"));
        Example.print("push server devices: " + PushRoutes.devices);
        notifications.sendPush("player-1", "Gift", Map.of("body", "A friend sent you a crate"));
        await(() -> !PushRoutes.deliveries.isEmpty());
        PushRoutes.Delivery delivery = PushRoutes.deliveries.get(0);
        // The first delivery's token and data are wrapped in a RemoteMessage and handed to the
        // service as FCM would deliver them.
        fcm.onMessageReceived(new RemoteMessage.Builder(delivery.token).setData(delivery.data).build());
        await(() -> runDisplayJobs() > 0);
        printNotifications();
        notifications.clear();
        // clear must remove both the shown notifications and the pending DISPLAY alarms; the wait
        // fails the run if either remains after ten seconds.
        await(() -> notificationManager().getAllNotifications().isEmpty() && displayAlarms().isEmpty());
        Example.print("clear(): notifications " + notificationManager().getAllNotifications().size() + ", alarms " + displayAlarms().size());
        Example.print("hasPermission: " + notifications.hasPermission());

        // legacy GCM plugin
        new GoogleCloudMessagingPlugin().register("1234567890");
        // getNextStartedService is null when register started no service.
        Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
        Example.print("register(1234567890): " + (registration == null ? "no Play services here, no registration (as the code says)" : "registration started"));
        // The registration service is run directly either way; its success shows as a
        // RegistrationSucceeded message to Unity.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(activity, RegistrationIntentService.class)).create().startCommand(0, 1);
        await(() -> UnityPlayer.messages.stream().anyMatch(m -> m.contains("RegistrationSucceeded")));
        // A GCM receive broadcast from the sender id used above. The service the receiver starts
        // in response is then built and run with that same intent.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(pkg)
                .putExtra("from", "1234567890").putExtra("alert", "Your base is under attack"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent gcm = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(MyGcmListenerService.class, gcm).create().startCommand(0, 1);
        printNotifications();
    }

    static final class PrintingListener implements UpdateListener {
        public void onUpdateStarted() {
            Example.print("remote config update started");
        }

        public void onUpdateFinished() {
            Example.print("remote config update finished");
        }

        public void onUpdateFailed() {
            Example.print("remote config update failed (config held back)");
        }

        public void onUpdateUnnecessary() {
            Example.print("remote config update unnecessary");
        }
    }

    /** The library's alarms (action DISPLAY). */
    static java.util.List<ShadowAlarmManager.ScheduledAlarm> displayAlarms() {
        // Only alarms whose PendingIntent carries the library's DISPLAY action count, so alarms
        // set by other code are ignored.
        java.util.List<ShadowAlarmManager.ScheduledAlarm> alarms = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(Example.app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
            if ("com.eldatec.libs.notifications.action.DISPLAY".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarms.add(alarm);
        }
        return alarms;
    }

    static org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf(Example.app.getSystemService(android.app.NotificationManager.class));
    }

    /**
     * Remembers notifications already printed, so repeated printNotifications calls print only new
     * ones.
     */
    static final java.util.Set<Notification> shown = new java.util.HashSet<>();

    static void printNotifications() {
        for (Notification n : notificationManager().getAllNotifications()) {
            if (shown.add(n)) Example.print("notification shown: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText()
                    + (n.getLargeIcon() != null ? ", large icon" : "") + (n.extras.containsKey(Notification.EXTRA_PICTURE) ? ", big picture" : ""));
        }
    }

    /**
     * Position in the application's broadcast list up to which DISPLAY broadcasts have already
     * been replayed.
     */
    static int displayBroadcasts;

    /** Does the job scheduler's part: runs the display service for each DISPLAY the receiver took. */
    static int runDisplayJobs() throws Exception {
        JobScheduler jobs = Example.app.getSystemService(JobScheduler.class);
        java.util.List<Intent> sent = shadowOf(Example.app).getBroadcastIntents();
        int ran = 0;
        // While no job is pending, nothing is replayed and the stored position stays, so those
        // broadcasts are picked up by a later call.
        if (jobs.getAllPendingJobs().isEmpty()) return 0;
        // Cancelling marks these jobs as handled, so the next call returns 0 until the library
        // schedules another.
        jobs.cancelAll();
        NotificationDisplayService service = Robolectric.buildService(NotificationDisplayService.class).create().get();
        // onHandleWork is reached by reflection with setAccessible, since it is not callable from
        // here directly.
        Method work = NotificationDisplayService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // Only broadcasts after the stored position are checked. With 5 broadcasts and the
        // position at 3, entries 3 and 4 are checked and the position then moves to 5.
        for (Intent intent : sent.subList(displayBroadcasts, sent.size())) {
            if ("com.eldatec.libs.notifications.action.DISPLAY".equals(intent.getAction())) {
                // Each replay gets a fresh intent carrying only the NotificationInfo.TAG extra
                // taken from the broadcast.
                work.invoke(service, new Intent().putExtra(NotificationInfo.TAG, intent.getStringExtra(NotificationInfo.TAG)));
                ran++;
            }
        }
        displayBroadcasts = sent.size();
        return ran;
    }

    /**
     * Idles and then checks every 20 ms; unlike the other examples' waits, it throws
     * AssertionError after ten seconds.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
