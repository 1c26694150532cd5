package com.eldatec.libs.core

import android.content.Context
import com.beltatia.platform.DeviceInfo
import java.util.Locale

/**
 * The libraries' older name for [DeviceInfo]. The region needs a Context, so the application
 * context of the last call that passed one is kept for it.
 */
object DeviceInfoRetriever {
    @Volatile
    private var appContext: Context? = null

    private fun keep(context: Context?): Context? {
        if (context != null) appContext = context.applicationContext ?: context
        return context
    }

    @JvmStatic
    fun getAppVersionCode(context: Context?): String = keep(context)?.let { DeviceInfo.getAppVersionCode(it) } ?: "0"

    @JvmStatic
    fun getAppVersionName(context: Context?): String = keep(context)?.let { DeviceInfo.getAppVersionName(it) } ?: ""

    @JvmStatic
    fun getDeviceModel(): String = DeviceInfo.deviceModel

    @JvmStatic
    fun getLanguageCode(): String = DeviceInfo.languageCode

    @JvmStatic
    fun getRegionCode(): String = appContext?.let { DeviceInfo.getRegionCode(it) }
        ?: Locale.getDefault().country.takeIf { it.length == 2 }?.uppercase(Locale.US) ?: "US"

    @JvmStatic
    fun getRegionTimezone(): String = DeviceInfo.regionTimezone
}
