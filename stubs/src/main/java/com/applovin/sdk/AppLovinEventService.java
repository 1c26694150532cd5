/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.sdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps each tracked event as "name parameters". */
public class AppLovinEventService {
    public static final List<String> tracked = new CopyOnWriteArrayList<>();

    public void trackEvent(String name, Map<String, String> parameters) {
        tracked.add(name + " " + parameters);
        System.out.println("AppLovin stand-in: event " + name + " " + parameters);
    }
}
