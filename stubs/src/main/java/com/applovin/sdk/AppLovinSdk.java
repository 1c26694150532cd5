/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    public static final String VERSION = "13.0.0-standin";
    private static AppLovinSdk instance;
    /** The application context the SDK was first asked for with. */
    public static Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinEventService eventService = new AppLovinEventService();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
            AppLovinSdk.context = context.getApplicationContext();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() { return settings; }

    public AppLovinEventService getEventService() { return eventService; }

    /** Initializes at once and answers on the main thread, as the SDK does. */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }
}
