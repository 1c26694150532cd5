/*
 * Callback contract notified with the name of a table that changed.
 */
package com.localytics.android

interface DbObserver {
    fun OnTableChanged(table: String?)
}
