package com.beltatia.platform.services.analytics.topaz

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase

/**
 * Read-only access to the database that the former Localytics engine left for an app key. With no
 * such database every query answers an empty cursor.
 */
class LocalyticsProvider private constructor(private val database: SQLiteDatabase?) {

    fun query(
        table: String,
        columns: Array<String>,
        selection: String,
        selectionArgs: Array<String>,
        orderBy: String?,
    ): Cursor = database?.query(table, columns, selection, selectionArgs, null, null, orderBy) ?: MatrixCursor(columns)

    companion object {
        private val providers = HashMap<String, LocalyticsProvider>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, appKey: String): LocalyticsProvider = providers.getOrPut(appKey) {
            val file = context.getDatabasePath("com.localytics.android.$appKey.sqlite")
            LocalyticsProvider(
                if (file.exists()) SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY) else null
            )
        }
    }
}
