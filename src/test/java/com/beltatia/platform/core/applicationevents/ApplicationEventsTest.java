/*
 * Checks that an observer registered through ApplicationEvents receives activity lifecycle and
 * memory callbacks from the application, once each, and receives nothing after it is unregistered.
 */
package com.beltatia.platform.core.applicationevents;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationEventsTest {
    @Test
    public void unityObserverGetsActivityAndMemoryEvents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        IApplicationEventsObserver observer = new IApplicationEventsObserver() {
            public void onActivityCreated() { events.add("created"); }
            public void onActivityResumed() { events.add("resumed"); }
            public void onActivityStopped() { events.add("stopped"); }
            public void onActivityDestroyed() { events.add("destroyed"); }
            public void onMemoryEvent(int level) { events.add("memory " + level); }
        };
        ApplicationEvents.initialize(activity);
        // Initializing twice must not double delivery, because the expected list holds each event
        // once.
        ApplicationEvents.initialize(activity);
        ApplicationEvents.register(activity, observer);

        // The lifecycle events come from this second activity. The first one was created and
        // resumed before registration, so none of its callbacks appear.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        activity.getApplication().onLowMemory();
        activity.getApplication().onTrimMemory(20);
        ApplicationEvents.unregister(activity, observer);
        activity.getApplication().onLowMemory();

        // Low memory arrives as level 40 and trim level 20 passes through unchanged. The
        // low-memory call after unregister adds nothing.
        assertEquals(Arrays.asList("created", "resumed", "stopped", "destroyed", "memory 40", "memory 20"), events);
    }
}
