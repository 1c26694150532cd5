/*
 * Checks that analytics sessions follow the process lifecycle and that events reach the collector
 * route of StandInServer as JSON uploads. The process is put in the background before init and an
 * event is queued; moving to the foreground then opens the session. A consent change and an
 * explicit upload send one batch, and moving back to the background sends a second batch that ends
 * the session. idle drives the main looper while background work runs, and uploads and names read
 * what StandInServer recorded.
 */
package com.beltatia.platform.services.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformRoutes;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void sessionsFollowTheAppAndEventsReachTheCollector() throws Exception {
        // Set before AnalyticsWrapper.init so analytics sends to the route registered here; the
        // recorded requests are cleared so uploads() sees only this test's batches.
        System.setProperty("battletanks.topaz.url", PlatformRoutes.register());
        StandInServer.requests.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Stopping the process lifecycle first makes init start in the background, so Queued is
        // sent while no session is open.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);

        AnalyticsWrapper.init(activity, "test-key", "account-1", false);
        List<String> posted = new java.util.concurrent.CopyOnWriteArrayList<>();
        AnalyticsManager.getInstance().addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, java.util.Map<String, String> params, boolean isReal) {
                posted.add(name);
            }
        });
        AnalyticsWrapper.sendEvent("Queued", "{\"k\":\"v\"}");
        idle(() -> false, 5);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // Waits for the foreground event, which marks the session opening, then runs a few more
        // short rounds before the next calls.
        idle(() -> posted.contains("catalog.libs.analytics.AppEnteredForeground"), 2000);
        idle(() -> false, 5);
        // The older facade is the same manager: its session call opens nothing more.
        com.eldatec.libs.analytics.AnalyticsManager.getInstance().startSession(activity);
        AnalyticsWrapper.sendEvent("Live", null);
        GDPRHelper.getInstance().setCurrentConsent(activity, GDPRHelper.ConsentStatus.Granted);
        AnalyticsWrapper.triggerAllEventsUpload();
        idle(() -> uploads().size() == 1, 2000);

        JsonObject first = uploads().get(0);
        assertEquals("account-1", first.getAsJsonObject("header").get("TFGPlayerId").getAsString());
        List<String> names = names(first.getAsJsonArray("records"));
        // Exactly one open record, although the older facade's startSession was also called.
        assertEquals(1, names.stream().filter("open"::equals).count());
        assertTrue(names.containsAll(List.of("Queued", "catalog.libs.analytics.AppEnteredForeground", "Live", "UserDataConsent")));
        // At least one record must carry this flag as the string true, and Queued is the only
        // event sent before the session opened.
        assertTrue(first.toString().contains("\"event_sent_on_closed_session\":\"true\""));

        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        idle(() -> uploads().size() == 2, 2000);
        // Going to the background sends one more upload holding the background event followed by
        // the close record.
        assertEquals(List.of("catalog.libs.analytics.AppEnteredBackground", "close"), names(uploads().get(1).getAsJsonArray("records")));
    }

    /**
     * Runs up to rounds passes of main-looper work with a 10 ms sleep each, stops early once done
     * holds, and always idles once more. It never fails on its own, so an unmet condition shows up
     * in the assertions that follow. With done always false it simply lets five rounds pass.
     */
    private static void idle(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<JsonObject> uploads() {
        List<JsonObject> uploads = new ArrayList<>();
        for (StandInServer.Request request : StandInServer.requests) {
            // Only requests whose path ends in /uploads are collector batches; each body is parsed
            // as one JSON object, in recorded order.
            if (request.path.endsWith("/uploads")) uploads.add(JsonParser.parseString(request.body).getAsJsonObject());
        }
        return uploads;
    }

    private static List<String> names(Iterable<JsonElement> records) {
        List<String> names = new ArrayList<>();
        for (JsonElement element : records) {
            JsonObject record = element.getAsJsonObject();
            // Records with a name are listed by it, and the others are listed by their type field.
            names.add(record.has("name") ? record.get("name").getAsString() : record.get("type").getAsString());
        }
        return names;
    }
}
