/*
 * Wraps a Play services Block Store client to store UTF-8 string values under keys namespaced by
 * the app's package name. set and delete add that prefix before calling the client. get retrieves
 * every entry and strips the prefix back off, and clear retrieves everything and then deletes each
 * key it got back. Every operation returns the client's Task, and the attached completion
 * listeners only log outcomes.
 */
package com.melvanex;

import android.content.ContextWrapper;
import android.util.Log;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WildlifeBlockStore {
    private static final String TAG = "WildlifeBlockStore";

    private final String keyPrefix;
    private final BlockstoreClient blockstoreClient;

    public WildlifeBlockStore(ContextWrapper context) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context wrapper: null");
        }

        this.blockstoreClient = Blockstore.getClient(context);
        // For package p and key coins, the stored key is "p.coins".
        this.keyPrefix = context.getPackageName() + '.';
    }

    public Task<Map<String, String>> get() {
        return getInternal();
    }

    public Task<Integer> set(String key, String value) {
        return setInternal(wrapKey(key), value);
    }

    public Task<Boolean> delete(Collection<String> keys) {
        return deleteInternal(wrapKeys(keys));
    }

    /**
     * Deletes every key returned by the retrieval, including keys without this app's prefix. If
     * retrieval fails, getResult throws inside the continuation, so the returned task fails and no
     * delete is made.
     */
    public Task<Boolean> clear() {
        RetrieveBytesRequest request = new RetrieveBytesRequest.Builder()
                .setRetrieveAll(true)
                .build();

        return blockstoreClient.retrieveBytes(request)
                .continueWithTask(task -> {
                    RetrieveBytesResponse response = task.getResult();
                    Map<String, RetrieveBytesResponse.BlockstoreData> data = response.getBlockstoreDataMap();

                    return deleteInternal(new ArrayList<>(data.keySet()));
                });
    }

    /**
     * The listener only logs; callers receive the deleteBytes task itself, with its boolean
     * result.
     */
    private Task<Boolean> deleteInternal(List<String> keys) {
        DeleteBytesRequest request = new DeleteBytesRequest.Builder()
                .setKeys(keys)
                .build();

        return blockstoreClient.deleteBytes(request)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Deleted keys: " + task.getResult());
                    } else {
                        Log.e(TAG, "Failed to delete keys", task.getException());
                    }
                });
    }

    /**
     * The string is stored as UTF-8 bytes and marked for cloud backup; the returned task's result
     * is the byte count that gets logged.
     */
    private Task<Integer> setInternal(String key, String value) {
        StoreBytesData data = new StoreBytesData.Builder()
                .setBytes(value.getBytes(StandardCharsets.UTF_8))
                .setKey(key)
                .setShouldBackupToCloud(true)
                .build();

        return blockstoreClient.storeBytes(data)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Stored key " + key + " with " + task.getResult() + " bytes");
                    } else {
                        Log.e(TAG, "Failed to store keys", task.getException());
                    }
                });
    }

    /**
     * A logging listener runs first. The continuation then decodes each non-null block from UTF-8
     * and strips the key prefix. If retrieval failed, getResult throws in the continuation, so the
     * returned task fails rather than yielding an empty map.
     */
    private Task<Map<String, String>> getInternal() {
        RetrieveBytesRequest request = new RetrieveBytesRequest.Builder()
                .setRetrieveAll(true)
                .build();

        return blockstoreClient.retrieveBytes(request)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        RetrieveBytesResponse response = task.getResult();
                        Map<String, RetrieveBytesResponse.BlockstoreData> data = response.getBlockstoreDataMap();

                        Log.d(TAG, "Read keys: " + data.size());
                    } else {
                        Log.e(TAG, "Failed to read keys", task.getException());
                    }
                })
                .continueWithTask(task -> {
                    Map<String, String> result = new HashMap<>();

                    RetrieveBytesResponse response = task.getResult();
                    Map<String, RetrieveBytesResponse.BlockstoreData> blocks = response.getBlockstoreDataMap();

                    for (Map.Entry<String, RetrieveBytesResponse.BlockstoreData> entry : blocks.entrySet()) {
                        RetrieveBytesResponse.BlockstoreData block = entry.getValue();

                        if (block != null) {
                            String key = unwrapKey(entry.getKey());
                            String value = new String(block.getBytes(), StandardCharsets.UTF_8);

                            result.put(key, value);
                        }
                    }

                    return Tasks.forResult(result);
                });
    }

    /**
     * Keeps the input order, prefixing each key.
     */
    private List<String> wrapKeys(Collection<String> keys) {
        List<String> wrapped = new ArrayList<>();

        for (String key : keys) {
            wrapped.add(wrapKey(key));
        }

        return wrapped;
    }

    private String wrapKey(String key) {
        return keyPrefix + key;
    }

    /**
     * Keys without the prefix come back unchanged, e.g. "other" stays "other", while "p.coins"
     * becomes "coins".
     */
    private String unwrapKey(String wrapped) {
        return wrapped.startsWith(keyPrefix)
                ? wrapped.substring(keyPrefix.length())
                : wrapped;
    }
}
