package adsmanager.core.api;

import java.util.Map;

/** The game's analytics stack as the ads SDK uses it (events, session count, install data). */
public interface IPlatformWrapper {
    void sendAnalyticsEvent(String name, Map<String, String> parameters);

    int getSessionCount();

    void setSessionCount(int count);

    boolean isFirstSession();

    int getActivateDateTimestamp();

    void setActivateDateTimestamp(int timestamp);

    String getFirstInstallId();

    void setFirstInstallId(String installId);
}
