package com.eldatec.libs.monitoring;

import java.util.Map;

/**
 * Creates the senders that report monitoring events of a component
 */
public class Monitoring {
    private static Monitoring instance;

    public static synchronized Monitoring getInstance() {
        if (instance == null) {
            instance = new Monitoring();
        }

        return instance;
    }

    /**
     * @param name of the component reporting
     * @param version of the component reporting
     * @param extras added to every event, may be null
     */
    public MonitoringEventSender createSender(String name, String version, Map<String, String> extras) {
        return new MonitoringEventSender(name, version, extras);
    }
}
