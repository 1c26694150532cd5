/*
 * Checks that a setup callback registered before any telemetry observer runs again for each
 * observer set later, so every observer creates its own instruments. It also checks that
 * observations reach the observer current at that moment, under the handle that observer returned.
 * The test observer records only calls for the latency histogram and builds its handles from its
 * id, which shows which observer served each call.
 */
package com.beltatia.platform.core.telemetry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    static class Observer implements IAndroidTelemetryObserver {
        final String id;
        final List<String> calls = new ArrayList<>();
        Observer(String id) { this.id = id; }
        public String createCounter(String name, String description, String unit, String tags) { return null; }
        public void addCounter(String instrument, int value, String tags) { }
        public String createGauge(String name, String description, String unit, String tags) { return null; }
        public void setGauge(String instrument, int value, String tags) { }
        public String createHistogram(String name, String description, String unit, String tags, String buckets) {
            // Buckets arrive as a JSON array string, so the single bucket 10.0 is recorded as
            // [10.0].
            if (name.equals("latency")) calls.add("create " + name + " " + buckets);
            return id + ":" + name;
        }
        public void observeHistogram(String instrument, double value, String tags) {
            if (instrument.endsWith(":latency")) calls.add("observe " + instrument + " " + value + " " + tags);
        }
    }

    @Test
    public void setupRegisteredBeforeTheObserverStillCreatesItsInstruments() {
        Telemetry.registerSetupCallback(() -> {
            Telemetry.INSTANCE.createHistogram("latency", "", "ms", null, Collections.singletonList(10.0));
            return Unit.INSTANCE;
        });
        Observer first = new Observer("a");
        Telemetry.setObserver(first);
        // The tag map arrives as a JSON object string, here {"store":"google"}, and goes to the
        // first observer, the one set at this point.
        Telemetry.INSTANCE.observeHistogram("latency", 12.5, new ConcurrentHashMap<>(Collections.singletonMap("store", "google")));
        Observer second = new Observer("b");
        Telemetry.setObserver(second);
        // Null tags reach the observer as the text null.
        Telemetry.INSTANCE.observeHistogram("latency", 3.0, null);
        // Running the queued main-looper work before asserting lets any observer calls posted
        // there finish.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("create latency [10.0]", "observe a:latency 12.5 {\"store\":\"google\"}"), first.calls);
        assertEquals(List.of("create latency [10.0]", "observe b:latency 3.0 null"), second.calls);
    }
}
