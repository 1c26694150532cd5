/*
 * Forwards the older library analytics API to the platform analytics singleton, and answers app
 * and device facts from DeviceInfo. The platform manager is looked up again on every call rather
 * than kept, so each call reaches whatever instance the platform holds at that moment. getInfo
 * reads that manager's application context, so the platform analytics must be set up before it is
 * asked.
 */
package com.eldatec.libs.analytics

import android.content.Context
import com.beltatia.platform.DeviceInfo
import com.beltatia.platform.services.analytics.AnalyticsHeaderModifier
import com.beltatia.platform.services.analytics.AnalyticsManager as PlatformAnalyticsManager

/**
 * The libraries' older name for the platform analytics: every call goes to
 * [PlatformAnalyticsManager.getInstance], which owns the sessions.
 */
class AnalyticsManager private constructor() {
    private val manager: PlatformAnalyticsManager
        get() = PlatformAnalyticsManager.getInstance()

    fun sendEvent(name: String) = manager.sendEvent(name)

    fun sendEvent(name: String, params: Map<String, String>) = manager.sendEvent(name, params)

    fun startSession(context: Context) = manager.startSession(context)

    fun endSession(context: Context) = manager.endSession(context)

    fun addHeaderModifier(modifier: AnalyticsHeaderModifier) = manager.addHeaderModifier(modifier)

    /**
     * Each fact comes straight from DeviceInfo; only VERSION turns a missing version name into an
     * empty string.
     */
    fun getInfo(info: AnalyticsInfo): String {
        val context = manager.applicationContext
        return when (info) {
            AnalyticsInfo.VERSION -> DeviceInfo.getAppVersionName(context).orEmpty()
            AnalyticsInfo.BUILD_NUMBER -> DeviceInfo.getAppVersionCode(context)
            AnalyticsInfo.LANGUAGE_CODE -> DeviceInfo.languageCode
            AnalyticsInfo.REGION_CODE -> DeviceInfo.getRegionCode(context)
            AnalyticsInfo.DEVICE_MODEL -> DeviceInfo.deviceModel
            AnalyticsInfo.SYSTEM_VERSION -> DeviceInfo.systemVersion
        }
    }

    companion object {
        /**
         * Created eagerly with the companion, so getInstance returns this one object every time.
         */
        private val instance = AnalyticsManager()

        @JvmStatic
        fun getInstance(): AnalyticsManager = instance
    }
}
