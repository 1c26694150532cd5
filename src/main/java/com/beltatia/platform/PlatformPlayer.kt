/*
 * Exposes Build.MODEL as the player's device name.
 */
package com.beltatia.platform

import android.os.Build

object PlatformPlayer {
    @JvmStatic
    val deviceName: String
        get() {
            return Build.MODEL
        }
}
