/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private boolean verboseLogging, muted;
    private String userIdentifier;
    final Map<String, String> extraParameters = new HashMap<>();

    public boolean isVerboseLogging() { return verboseLogging; }
    public void setVerboseLogging(boolean value) { verboseLogging = value; }
    public String getUserIdentifier() { return userIdentifier; }
    public void setUserIdentifier(String value) { userIdentifier = value; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public boolean isMuted() { return muted; }
    public void setMuted(boolean value) { muted = value; }
    /**
     * This stub drops the flag, while the SDK keeps it and applies it when showing ads.
     */
    public void setShouldFailAdDisplayIfDontKeepActivitiesIsEnabled(boolean value) { }
}
