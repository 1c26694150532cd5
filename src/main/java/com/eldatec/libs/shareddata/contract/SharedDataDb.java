/*
 * Names the SQLite database and the keyvalues table that store shared data, including the
 * projection, key selection and DDL.
 */
package com.eldatec.libs.shareddata.contract;

import android.provider.BaseColumns;

public final class SharedDataDb {
    public static final String DB_NAME = "SharedData.db";

    public static final class KeyValueDb implements BaseColumns {
        public static final String[] PROJECTION_ALL =
                new String[] {_ID, KeyValueDb.COL_KEY, KeyValueDb.COL_VALUE};

        public static final String TBL_KEYVALUES = "keyvalues";

        public static final String COL_KEY = "_key";
        public static final String COL_VALUE = "value";

        /**
         * Selection with one placeholder, to be bound to the key.
         */
        public static final String DML_WHERE_KEY_CLAUSE = COL_KEY + "=?";

        /**
         * UNIQUE on the key column allows at most one row per key, so inserting an existing key
         * fails; SharedKeyValues therefore tries an update before any insert.
         */
        public static final String DDL_CREATE_TBL_KEYVALUES =
                "CREATE TABLE " + TBL_KEYVALUES + " ("
                + _ID + "           INTEGER  PRIMARY KEY AUTOINCREMENT, \n"
                + COL_KEY + "          TEXT,\n"
                + COL_VALUE + "         TEXT,\n"
                + "UNIQUE(" + COL_KEY + ")       \n"
                + ")";

        public static final String DDL_DROP_TBL_KEYVALUES =
                "DROP TABLE IF EXISTS " + TBL_KEYVALUES;
    }
}
