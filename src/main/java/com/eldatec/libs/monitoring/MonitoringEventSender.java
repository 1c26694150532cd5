/*
 * Writes one component's events to the info log as "name version: event extras", merging the
 * sender's fixed extras with per-call ones; a disabled sender drops events without a trace.
 */
package com.eldatec.libs.monitoring;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the events of one component to the log while enabled
 */
public class MonitoringEventSender {
    private static final String TAG = "Monitoring";

    private final String name, version;
    private final Map<String, String> extras;
    private boolean enabled = true;

    MonitoringEventSender(String name, String version, Map<String, String> extras) {
        this.name = name;
        this.version = version;
        this.extras = extras;
    }

    public void setEnable(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnable() {
        return enabled;
    }

    public void send(String event) {
        send(event, null);
    }

    public void send(String event, Map<String, String> extras) {
        if (!enabled) {
            return;
        }

        // A new map per call leaves both source maps unchanged; call extras go in last and win on
        // equal keys, e.g. fixed {env=a} plus {env=b} logs {env=b}.
        Map<String, String> all = new HashMap<>();
        if (this.extras != null) {
            all.putAll(this.extras);
        }
        if (extras != null) {
            all.putAll(extras);
        }

        Log.i(TAG, name + " " + version + ": " + event + " " + all);
    }
}
