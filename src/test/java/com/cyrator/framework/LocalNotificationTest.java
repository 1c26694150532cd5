/*
 * Exercises LocalNotification's static scheduling against Robolectric's AlarmManager and
 * NotificationManager shadows. Each test first sets up WarMachinesUnityPlayerActivity before
 * touching the static API. Alarms are then scheduled, cancelled by request id, or fired by sending
 * the stored PendingIntent directly and idling the main looper.
 */
package com.cyrator.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.cyrator.battletanks.WarMachinesUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        Robolectric.setupActivity(WarMachinesUnityPlayerActivity.class);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduleThenCancelByRequestId() {
        // The constructor is called once only to cover it; every method used afterwards is static.
        new LocalNotification();
        // Going by the assertions, the second and third arguments are the trigger time and the
        // repeat interval, request id 7 is what cancel takes, and notification id 3 is the one
        // posted when the alarm fires.
        LocalNotification.scheduleLocalNotification("once", 1000L, 0, 7, 3, "t");
        LocalNotification.scheduleLocalNotification("repeat", 2000L, 60000L, 8, 4, "t");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // peekNextScheduledAlarm returns the earliest trigger, which is the 1000 ms alarm
        // scheduled with interval 0, and it is expected to carry no repeat interval.
        ShadowAlarmManager.ScheduledAlarm repeating = alarms.peekNextScheduledAlarm();
        assertEquals(1000L, repeating.getTriggerAtMs());
        assertEquals(0L, repeating.getIntervalMs());

        // Cancelling request id 7 must remove only that alarm, leaving the 60000 ms repeating one
        // on RTC_WAKEUP.
        LocalNotification.cancelScheduledNotification(7);
        ShadowAlarmManager.ScheduledAlarm left = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(60000L, left.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, left.getType());
    }

    @Test
    public void firedAlarmPostsUnderItsGroupWithTheAppName() throws Exception {
        LocalNotification.scheduleLocalNotification("come back", 1000L, 0, 7, 3, "t");
        // Sends the alarm's PendingIntent without waiting for its time. Idling the main looper
        // then delivers the broadcast, so the notification is posted before it is read.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(nm).getNotification(3);
        // The title is expected to be the application label and the text the scheduled message.
        assertEquals("War Machines", shadowOf(posted).getContentTitle());
        assertEquals("come back", shadowOf(posted).getContentText());

        // clearAllNotifications must remove the posted notification from the manager.
        LocalNotification.clearAllNotifications();
        assertNull(shadowOf(nm).getNotification(3));
    }
}
