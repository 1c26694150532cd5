/*
 * Stand-in for the Singular SDK's internal logger (com.singular.sdk.internal.logger), which no
 * registry serves: the member that SingularDataStore calls, written to android.util.Log.
 */
package com.singular.sdk.internal

import android.util.Log

internal object logger {
    fun error(message: String, throwable: Throwable? = null) {
        Log.e("Singular", message, throwable)
    }
}
