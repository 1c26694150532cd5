package com.eldatec.libs.shareddata.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.eldatec.libs.shareddata.contract.SharedDataDb;
import com.eldatec.libs.shareddata.contract.SharedDataServices;

public class SharedKeyValues {
    Context context;
    Uri contentUri;

    public SharedKeyValues(Context context, String authority) {
        this.context = context;
        // Built once from the authority; each operation appends the key to this base.
        this.contentUri = SharedDataServices.KeyValueService.buildUri(authority);
    }

    /**
     * Updates when the read finds a value; otherwise updates and inserts only if no row changed,
     * since the table allows one row per key. A stored null also reads as absent. Failures from
     * the provider are dropped silently.
     */
    public void saveValue(final String key, final String value) {
        getValue(key, new GetCallback() {
            @Override
            public void call(String key, String storedValue) {
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(SharedDataDb.KeyValueDb.COL_KEY, key);
                contentValues.put(SharedDataDb.KeyValueDb.COL_VALUE, value);

                try {
                    // With no value found, update is tried first, and insert on the base URI runs
                    // only when no row changed, so an existing key holding null is updated rather
                    // than inserted twice.
                    if (storedValue == null) {
                        Uri uri = SharedDataServices.KeyValueService.AppendKey(contentUri, key);
                        if (contentResolver.update(uri, contentValues, null, null) == 0) {
                            contentResolver.insert(contentUri, contentValues);
                        }
                    } else {
                        Uri uri = SharedDataServices.KeyValueService.AppendKey(contentUri, key);
                        contentResolver.update(uri, contentValues, null, null);
                    }
                } catch (IllegalArgumentException e) {
                    return;
                }
            }
        });
    }

    public void getValue(final String key, final GetCallback callback) {
        // run() is called directly, so the query blocks the calling thread and the callback runs
        // on it.
        new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = context.getContentResolver();
                String[] projection = SharedDataDb.KeyValueDb.PROJECTION_ALL;
                String value = null;
                Uri uri;
                Cursor cursor = null;

                try {
                    uri = SharedDataServices.KeyValueService.AppendKey(contentUri, key);
                    cursor = contentResolver.query(uri, projection, null, null, null);
                    // A null cursor, such as when no provider answers, is reported as a null
                    // value.
                    if (cursor == null) {
                        callback.call(key, value);
                        return;
                    }

                    // The loop always breaks after the first row, so only that row's value is
                    // used; an empty cursor leaves the value null.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int valueIndex = cursor.getColumnIndex(SharedDataDb.KeyValueDb.COL_VALUE);
                        value = cursor.getString(valueIndex);
                        break;
                    }
                    cursor.close();
                } catch (IllegalArgumentException e) {
                    // The callback still fires exactly once, with whatever value was read before
                    // the failure.
                    callback.call(key, value);
                    return;
                }

                callback.call(key, value);
            }
        }.run();
    }

    /**
     * Deletes by key URI synchronously; an IllegalArgumentException leaves the value in place
     * without notice.
     */
    public void clearValue(final String key) {
        new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri;

                try {
                    uri = SharedDataServices.KeyValueService.AppendKey(contentUri, key);
                    contentResolver.delete(uri, null, null);
                } catch (IllegalArgumentException e) {
                    return;
                }
            }
        }.run();
    }

    /**
     * Receives the requested key back together with its value, or null when absent or unreadable.
     */
    public interface GetCallback {
        void call(String key, String value);
    }
}
