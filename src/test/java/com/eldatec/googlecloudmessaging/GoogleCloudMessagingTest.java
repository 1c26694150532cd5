/*
 * Covers the push-messaging path into Unity. RegistrationIntentService reports its registration
 * outcome through UnityPlayer.messages. A RECEIVE broadcast is routed to MyGcmListenerService,
 * which forwards the payload to Unity and posts a notification only when an alert is present.
 * UnityPlayer.messages is a shared static list, so each test clears it before counting.
 */
package com.eldatec.googlecloudmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessagingTest {

    @Test
    public void registrationSendsTheSameTokenToUnity() {
        // AppId is static state read by the service; its value appears as the prefix of the token
        // in the success message.
        GoogleCloudMessagingPlugin.AppId = "42";
        RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class).create().get();
        UnityPlayer.messages.clear();
        service.onHandleIntent(null);
        // Handling twice must send an identical message both times, so the reported token stays
        // the same across registrations.
        service.onHandleIntent(null);
        assertEquals(2, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("GoogleCloudMessagingListener.RegistrationSucceeded(42:"));
        assertEquals(UnityPlayer.messages.get(0), UnityPlayer.messages.get(1));

        // With AppId cleared, the third message must report failure.
        GoogleCloudMessagingPlugin.AppId = null;
        service.onHandleIntent(null);
        assertTrue(UnityPlayer.messages.get(2).startsWith("GoogleCloudMessagingListener.RegistrationFailed("));
    }

    @Test
    public void receivedMessageReachesUnityAndShowsOnAChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast carries the package category and a sender. Idling the looper lets the
        // receiver run and start the listener service, whose intent is then taken from the
        // application shadow.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "42").putExtra("alert", "Base under attack"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent delivered = shadowOf(app).getNextStartedService();
        assertEquals(MyGcmListenerService.class.getName(), delivered.getComponent().getClassName());

        UnityPlayer.messages.clear();
        // Starts the service with the delivered extras; the start ids only need to differ between
        // the two runs.
        Robolectric.buildService(MyGcmListenerService.class, delivered).create().startCommand(0, 1);
        // The Bundle printed for Unity holds only the alert, so the sender extra is not part of
        // what Unity receives.
        assertEquals("GoogleCloudMessagingListener.NotificationReceived(Bundle[{alert=Base under attack}])", UnityPlayer.messages.get(0));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Base under attack", shadowOf(shown).getContentText());
        // The notification must use the service's CHANNEL_ID and carry an immutable content
        // PendingIntent.
        assertEquals(MyGcmListenerService.CHANNEL_ID, shown.getChannelId());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());

        // a message without an alert reaches Unity and shows nothing
        Intent withoutAlert = new Intent(delivered);
        withoutAlert.removeExtra("alert");
        Robolectric.buildService(MyGcmListenerService.class, withoutAlert).create().startCommand(0, 2);
        // The second message still reaches Unity, but the notification count stays at one.
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
