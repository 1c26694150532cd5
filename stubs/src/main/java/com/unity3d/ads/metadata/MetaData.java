/*
 * Stand-in for Unity Ads 3.7 (com.unity3d.ads), which no registry here serves: the members the older
 * ads SDK calls. Placements fill with a plain placeholder ad and callbacks come on the main thread in
 * the SDK's order (ready, start, finish).
 */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Privacy and mode settings handed to the SDK; the last committed values are kept in committed. */
public class MetaData {
    public static final Map<String, Object> committed = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();
    private String category;

    public MetaData(Context context) {
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean set(String key, Object value) {
        values.put(category == null ? key : category + "." + key, value);
        return true;
    }

    public synchronized void commit() {
        synchronized (committed) {
            committed.putAll(values);
        }
    }
}
