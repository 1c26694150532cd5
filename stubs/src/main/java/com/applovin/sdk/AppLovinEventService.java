/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.sdk;

import java.util.Map;

public class AppLovinEventService {
    public void trackEvent(String name, Map<String, String> parameters) {
        System.out.println("AppLovin stand-in: event " + name + " " + parameters);
    }
}
