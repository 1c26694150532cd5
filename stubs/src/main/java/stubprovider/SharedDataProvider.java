/*
 * Stand-in for the shared-data ContentProvider of the studio's other app (content://{authority}/keyvalues),
 * which is not on this machine: keeps the key-value rows of the SharedDataDb contract in memory, one row
 * per key. Inserts go to .../keyvalues, reads, updates and deletes to .../keyvalues/{key}. The example and
 * the tests register it under the authority with Robolectric.
 */
package stubprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.eldatec.libs.shareddata.contract.SharedDataDb.KeyValueDb;
import com.eldatec.libs.shareddata.contract.SharedDataServices.KeyValueService;

import java.util.HashMap;
import java.util.Map;

public class SharedDataProvider extends ContentProvider {
    private static final int ROWS = 1, ROW = 2;

    private final Map<String, Object[]> rows = new HashMap<>();
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private long nextId = 1;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        matcher.addURI(info.authority, KeyValueService.PATH, ROWS);
        matcher.addURI(info.authority, KeyValueService.PATH + "/*", ROW);
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private String key(Uri uri, int expected) {
        if (matcher.match(uri) != expected) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return uri.getLastPathSegment();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(KeyValueDb.PROJECTION_ALL);
        Object[] row = rows.get(key(uri, ROW));
        if (row != null) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == ROWS
                ? KeyValueService.getMultipleRowsMimeType(uri.getAuthority())
                : KeyValueService.getSingleRowMimeType(uri.getAuthority());
    }

    /** Like the table's UNIQUE(_key): a key that already has a row is not inserted (null). */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        key(uri, ROWS);
        String key = values.getAsString(KeyValueDb.COL_KEY);
        if (rows.containsKey(key)) {
            return null;
        }
        rows.put(key, new Object[] {nextId++, key, values.getAsString(KeyValueDb.COL_VALUE)});
        return KeyValueService.AppendKey(uri, key);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object[] row = rows.get(key(uri, ROW));
        if (row == null) {
            return 0;
        }
        row[2] = values.getAsString(KeyValueDb.COL_VALUE);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(key(uri, ROW)) == null ? 0 : 1;
    }
}
