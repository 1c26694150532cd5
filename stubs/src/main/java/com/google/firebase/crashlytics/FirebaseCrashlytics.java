/* Stand-in for Firebase Crashlytics (not served by any registry): called members only; keeps the keys and log lines. */
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    public final Map<String, String> customKeys = new ConcurrentHashMap<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value == null ? "" : value);
    }

    public void log(String message) {
        logs.add(message);
    }
}
