/*
 * Reads the app's manifest meta-data once, at construction; isVerboseLogging is true only when the
 * value stored under keyToRead equals true.
 */
package com.brirarix.libs.ads.core.infrastructure.log

import android.content.Context
import android.content.pm.PackageManager

class LoggingVerbosityResolver(
    val context: Context,
    val keyToRead: String
) {
    val isVerboseLogging: Boolean

    init {
        isVerboseLogging = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            ?.get(keyToRead) == true
    }

}
