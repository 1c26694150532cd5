/*
 * Adapts the ad library's Analytics interface to the Unity analytics wrapper, sending each event
 * on with every parameter value turned into its string form.
 */
package com.eldatec.libs.ads.binding;

import com.brirarix.libs.ads.core.domain.Analytics;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AnalyticsBinding implements Analytics {
    @Override
    public void sendEvent(@NotNull String eventName, @NotNull Map<String, ?> eventParams) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, ?> entry : eventParams.entrySet()) {
            // A null parameter value throws here, because toString is called on each value.
            out.put(entry.getKey(), entry.getValue().toString());
        }
        AnalyticsWrapper.instance.sendEvent(eventName, out);
    }
}
