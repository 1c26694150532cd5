package com.beltatia.platform.services.identification

import android.content.Context
import com.localytics.android.FirstInstallIdGenerator

/** The platform's name for [FirstInstallIdGenerator]: the device id derived from ANDROID_ID. */
object DeviceIdGenerator {
    fun generate(context: Context): String? = FirstInstallIdGenerator.generate(context)
}
