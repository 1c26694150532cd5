/*
 * Exposes static calls with Unity-style names that forward to one shared MonitoringEventSender
 * registered as "Unity". Init must run first, because sEventSender is null until then and every
 * other method dereferences it.
 */
package com.eldatec.libs.monitoring.unity;

import com.eldatec.libs.monitoring.Monitoring;
import com.eldatec.libs.monitoring.MonitoringEventSender;

import java.util.Map;

public class MonitoringWrapper {
    public static MonitoringEventSender sEventSender;

    public static void Init(){
        sEventSender = Monitoring.getInstance().createSender("Unity", "1.0.4", null);
    }

    public static void SetEnable(boolean b){
        sEventSender.setEnable(b);
    }

    public static boolean IsEnable(){
        return sEventSender.isEnable();
    }

    public static void send(String event, Map<String, String> extras){
        sEventSender.send(event,extras);
    }

    public static void send(String event){
        sEventSender.send(event);
    }
}
