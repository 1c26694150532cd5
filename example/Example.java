/*
 * Single JUnit entry point under RobolectricTestRunner. run stores the Application in the static
 * app, starts the launcher activity, checks the Vulkan switch and local notifications, then calls
 * each example in a fixed order. The examples share state through statics: Example.app,
 * UnityPlayer.currentActivity, StandInServer's request list, and the analytics that
 * PlatformExample starts and AdsExample and NotificationsExample reuse. Reordering them changes
 * what each one finds already set up. print tags every output line with [example].
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyrator.battletanks.WarMachinesUnityPlayerActivity;
import com.cyrator.framework.LocalNotification;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start under Robolectric (Android's host here), doing Unity's part: it starts the
 * launcher activity, then calls the Unity-facing entry points as Unity's C# would and prints what
 * comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set at the start of run and null before it; the other examples read it.
     */
    static Application app;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    static WarMachinesUnityPlayerActivity startGame() {
        // The unity extra carries Unity's command line, which is printed back after the start.
        Intent intent = new Intent(app, WarMachinesUnityPlayerActivity.class).putExtra("unity", "-screen-fullscreen 1");
        WarMachinesUnityPlayerActivity activity =
                Robolectric.buildActivity(WarMachinesUnityPlayerActivity.class, intent).setup().get();
        // The newest VulkanGate log entry is printed with the start; gate.get throws
        // IndexOutOfBoundsException if nothing was logged under that tag.
        java.util.List<ShadowLog.LogItem> gate = ShadowLog.getLogsForTag("VulkanGate");
        print("started " + activity.getLocalClassName() + ", Unity command line: " + activity.getIntent().getStringExtra("unity")
                + " (" + gate.get(gate.size() - 1).msg + ")");
        return activity;
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WarMachinesUnityPlayerActivity activity = startGame();
        start(activity);
        localNotifications();
        // example: platform
        PlatformExample.run();
        // example: purchases
        PurchasesExample.run();
        // example: notifications
        NotificationsExample.run();
        // example: remoteconfig
        // example: ads
        AdsExample.run();
        // example: brirarix
        BrirarixExample.run(activity);
        // example: support
        SupportExample.run();
        // example: crossrewards
        CrossRewardsExample.run();
    }

    /** Unity turns Vulkan off through the remote kill switch; the choice applies at the next start. */
    static void start(WarMachinesUnityPlayerActivity activity) {
        activity.setVulkanDisabled(true);
        print("setVulkanDisabled(true), starting again");
        // A second activity instance is started so that the setting is read at startup.
        startGame();
        // Reset afterwards so that later starts no longer run with Vulkan disabled.
        activity.setVulkanDisabled(false);
    }

    static void localNotifications() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new LocalNotification();
        long now = System.currentTimeMillis();
        // Trigger times are one and two minutes ahead. The second passes INTERVAL_DAY where the
        // first passes 0, and 101 is the request code cancelled below.
        LocalNotification.scheduleLocalNotification("Your tanks are repaired", now + 60_000, 0, 101, 1, "repair");
        LocalNotification.scheduleLocalNotification("Daily crate is ready", now + 120_000, AlarmManager.INTERVAL_DAY, 102, 2, "daily");
        print("scheduled 2 local notifications, alarms: " + alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Rather than advancing the clock, each alarm's PendingIntent is fired directly; the
            // idle after the loop runs the receivers that post the notifications.
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            print("posted: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }
        LocalNotification.cancelScheduledNotification(101);
        print("cancelled request 101, alarms left: " + alarms.getScheduledAlarms().size());
        LocalNotification.clearAllNotifications();
        print("cleared all, notifications shown: " + shadowOf(nm).getAllNotifications().size());
    }
}
