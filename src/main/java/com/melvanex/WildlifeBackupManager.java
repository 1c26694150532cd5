/*
 * Keeps string key-value pairs in a private SharedPreferences file and mirrors every write to a
 * Block Store wrapper, so values can come back through Android backup or through Block Store.
 * Writes update preferences at once under the instance lock, tell BackupManager only when a stored
 * value actually changed, then queue the matching Block Store call on a single-thread update
 * executor. Reads run on a separate single-thread read executor. The constructor puts a one-time
 * job on that executor which copies Block Store entries into preferences, so reads issued through
 * the instance run after that job finishes or times out. A second preferences file records that
 * the load has run.
 */
package com.melvanex;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WildlifeBackupManager {
    public static final String PREFERENCES_NAME = "backup";
    public static final String VOLATILE_PREFERENCES_NAME = "volatile";

    private static final String TAG = "WildlifeBackupManager";
    private static WildlifeBackupManager instance;

    /**
     * One worker with an unbounded queue, so read jobs run one at a time in submission order, with
     * the startup load job first.
     */
    private final ExecutorService readExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * Block Store updates also run one at a time in call order; each job waits up to ten seconds
     * for its task before the next one starts.
     */
    private final ExecutorService updateExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    private final BackupManager backupManager;
    private final WildlifeBlockStore blockStore;
    private final SharedPreferences preferences;
    /**
     * Holds only the flag that records the Block Store load.
     */
    private final SharedPreferences volatilePreferences;

    private WildlifeBackupManager(ContextWrapper context) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context wrapper: null");
        }

        this.backupManager = new BackupManager(context);
        this.blockStore = new WildlifeBlockStore(context);
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.volatilePreferences = context.getSharedPreferences(VOLATILE_PREFERENCES_NAME, Context.MODE_PRIVATE);

        ensureLoadedFromBlockStore();
    }

    /**
     * Created lazily from the current Unity activity; if that activity is null, the constructor
     * throws IllegalArgumentException.
     */
    public static WildlifeBackupManager getInstance() {
        if (instance == null) {
            instance = new WildlifeBackupManager(UnityPlayer.currentActivity);
        }

        return instance;
    }

    /**
     * The callback runs on the read executor thread, not the caller's thread, and receives null
     * for a missing key; a null callback makes the job do nothing.
     */
    public void get(final String key, final GetCallback callback) {
        readExecutor.execute(() -> {
            if (callback != null) {
                callback.onValue(getString(key));
            }
        });
    }

    /**
     * values[i] matches keys[i], with null for each missing key.
     */
    public void getAll(final String[] keys, final GetAllCallback callback) {
        readExecutor.execute(() -> {
            if (callback != null) {
                String[] values = new String[keys.length];

                for (int i = 0; i < keys.length; i++) {
                    values[i] = getString(keys[i]);
                }
                
                callback.onValues(values);
            }
        });
    }

    /**
     * The backup notice is sent only when the stored value differs, but the Block Store write is
     * queued even when the value is unchanged.
     */
    public void set(final String key, final String value) {
        if (setString(key, value)) {
            reportBackupChange("key " + key + " changed");
        }

        updateBlockStore(() -> blockStore.set(key, value));
    }

    /**
     * Duplicate keys collapse in the map with the last value winning, e.g. keys [a, a] with values
     * [1, 2] store only a=2; the change message still lists every key passed in.
     */
    public void setAll(String[] keys, String[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException("Invalid args: keys and values arrays should have the same length");
        }

        Map<String, String> map = new HashMap<>();

        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }

        if (setStrings(map)) {
            reportBackupChange("keys " + String.join(",", keys) + " changed");
        }

        // Every entry is sent as a separate task; whenAllComplete finishes once all tasks have
        // finished, whether each one succeeded or failed, so the wait is not cut short by a single
        // failing key.
        updateBlockStore(() -> {
            Collection<Task<?>> tasks = new LinkedList<>();

            for (Map.Entry<String, String> entry : map.entrySet()) {
                tasks.add(blockStore.set(entry.getKey(), entry.getValue()));
            }

            return Tasks.whenAllComplete(tasks);
        });
    }

    /**
     * The backup notice depends on whether any key existed locally, but the Block Store delete is
     * always queued.
     */
    public void delete(String[] keys) {
        if (deleteStrings(keys)) {
            reportBackupChange("keys " + String.join(",", keys) + " deleted");
        }

        updateBlockStore(() -> blockStore.delete(Arrays.asList(keys)));
    }

    /**
     * Always reports a change, even if preferences were already empty. The loaded flag is kept, so
     * later constructions do not reload from Block Store.
     */
    public void clear() {
        preferences.edit().clear().apply();
        reportBackupChange("cleared all keys");

        updateBlockStore(() -> blockStore.clear());
    }

    /**
     * Only keys that are present are removed, and the Set merges duplicates; if none are present,
     * it returns false without opening an editor.
     */
    private boolean deleteStrings(String[] keys) {
        synchronized (this) {
            Set<String> set = new HashSet<>();

            for (String key : keys) {
                if (preferences.contains(key)) {
                    set.add(key);
                }
            }

            if (set.isEmpty()) {
                return false;
            }

            SharedPreferences.Editor editor = preferences.edit();

            for (String key : set) {
                editor.remove(key);
            }

            editor.apply();

            return true;
        }
    }

    /**
     * Objects.equals treats two nulls as equal; e.g. a stored "5" set again to "5" returns false
     * and writes nothing.
     */
    private boolean setString(String key, String value) {
        synchronized (this) {
            if (Objects.equals(value, getString(key))) {
                return false;
            }

            preferences.edit()
                    .putString(key, value)
                    .apply();

            return true;
        }
    }

    /**
     * Only entries whose value differs from the stored one are written, all in a single apply.
     */
    private boolean setStrings(Map<String, String> values) {
        synchronized (this) {
            Map<String, String> updatedValues = new HashMap<>();

            for (Map.Entry<String, String> entry : values.entrySet()) {
                String existing = getString(entry.getKey());

                if (!Objects.equals(entry.getValue(), existing)){
                    updatedValues.put(entry.getKey(), entry.getValue());
                }
            }

            if (updatedValues.isEmpty()) {
                return false;
            }

            SharedPreferences.Editor editor = preferences.edit();

            for (Map.Entry<String, String> entry : updatedValues.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }

            editor.apply();

            return true;
        }
    }

    private String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Exceptions from dataChanged are logged and swallowed, so a failed notice never undoes or
     * blocks the local write.
     */
    private void reportBackupChange(String changeDescription) {
        try {
            backupManager.dataChanged();
            Log.d(TAG, "Reported data change to backup manager: " + changeDescription);
        } catch (Exception e) {
            Log.e(TAG, "Failed to report data changed to backup agent", e);
        }
    }

    /**
     * A timeout, a failed task or an exception thrown while building the task is logged, and the
     * job ends with no retry.
     */
    private void updateBlockStore(final UpdateBlockStoreTaskRunner updater) {
        updateExecutor.execute(() -> {
            try {
                Tasks.await(updater.run(), 10, TimeUnit.SECONDS);
            } catch (Throwable e) {
                Log.e(TAG, "Failed to update block store", e);
            }
        });
    }

    private void ensureLoadedFromBlockStore() {
        // The flag lives in a persistent preferences file, so once set, the load never runs again
        // for this app install.
        boolean loaded = volatilePreferences.contains("loaded_block_store");

        if (loaded) {
            Log.d(TAG, "Block store already loaded");
            return;
        }

        Log.d(TAG, "Scheduled block store loading");

        readExecutor.execute(() -> {
            try {
                Task<Map<String, String>> task = blockStore.get();
                // If the task is still running after one second, await throws and the catch branch
                // logs it.
                Tasks.await(task, 1, TimeUnit.SECONDS);

                if (task.isComplete() && task.isSuccessful()) {
                    Map<String, String> data = task.getResult();

                    // Loaded entries overwrite local values for the same keys and leave other
                    // local keys untouched.
                    if (!data.isEmpty()) {
                        SharedPreferences.Editor editor = preferences.edit();

                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            editor.putString(entry.getKey(), entry.getValue());
                        }

                        editor.apply();
                    }

                    Log.d(TAG, "Finished loading block store");
                } else {
                    Log.d(TAG, "Unable to finish loading block store");
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to load data from block store into preferences", e);
            } finally {
                // The flag is set in finally, so a failed or timed-out load is also marked done
                // and is not retried.
                volatilePreferences.edit().putBoolean("loaded_block_store", true).apply();
                Log.d(TAG, "Marked block store as loaded");
            }
        });
    }

    public interface GetCallback {
        void onValue(String value);
    }

    public interface GetAllCallback {
        void onValues(String[] values);
    }

    /**
     * A raw Task type lets a runner return either one Block Store task or a whenAllComplete task.
     */
    private interface UpdateBlockStoreTaskRunner {
        Task run();
    }
}
