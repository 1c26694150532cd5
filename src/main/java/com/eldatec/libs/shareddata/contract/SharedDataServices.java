/*
 * Builds content URIs and MIME types for the key-value table from a provider authority. Keys
 * become the last path segment.
 */
package com.eldatec.libs.shareddata.contract;

import android.net.Uri;

public class SharedDataServices {
    public static class KeyValueService {
        public static final String PATH = SharedDataDb.KeyValueDb.TBL_KEYVALUES;

        /**
         * Item type for a single key's row; the dir variant below covers the whole table.
         */
        public static String getSingleRowMimeType(String authority) {
            return "vnd.android.cursor.item/vnd." + authority + "." + SharedDataDb.KeyValueDb.TBL_KEYVALUES;
        }

        public static String getMultipleRowsMimeType(String authority) {
            return "vnd.android.cursor.dir/vnd." + authority + "." + SharedDataDb.KeyValueDb.TBL_KEYVALUES;
        }

        public static Uri buildUri(String authority) {
            Uri uri = Uri.parse("content://" + authority);
            return Uri.withAppendedPath(uri, PATH);
        }

        public static Uri AppendKey(Uri uri, String key) {
            return Uri.withAppendedPath(uri, key);
        }
    }
}
