/*
 * Static facade for Unity. init configures the platform AnalyticsManager, then installs the libs
 * analytics wrapper over the libs manager and subscribes that manager to GDPR changes. Every other
 * method forwards to the platform instance, so any call before init fails the way the instance
 * getter does. Event parameters arrive as JSON text and are parsed here into a string map.
 */
package com.beltatia.platform_unity.services.analytics

import android.app.Activity
import com.beltatia.platform.DeviceInfo
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.analytics.json.GsonProvider
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever
import com.eldatec.libs.analytics.AnalyticsGDPRSubscriber
import com.eldatec.libs.gdpr.GDPRHelper
import com.google.gson.reflect.TypeToken
import com.eldatec.libs.analytics.AnalyticsManager as LibsAnalyticsManager
import com.eldatec.libs.analytics.unity.AnalyticsWrapper as LibsAnalyticsWrapper

/**
 * Unity's entry to the platform analytics. Event params come from C# as a JSON object of strings.
 */
object AnalyticsWrapper {
    /**
     * The generic map type is built once, and every parse reuses it.
     */
    private val paramsType = object : TypeToken<Map<String, String>>() {}.type

    /** Throws until [init] has run. */
    @JvmStatic
    val instance: IAnalyticsManager
        get() = AnalyticsManager.getInstance()

    /**
     * Sets up the analytics over Topaz with the install's first-install facts; sessions then
     * follow the app's foreground and background.
     */
    @JvmStatic
    fun init(activity: Activity, topazAppId: String, accountId: String, debug: Boolean): Boolean {
        // The first-install lookups and app version use the application context rather than the
        // activity.
        val context = activity.applicationContext
        AnalyticsManager.init(activity)
            .withTopaz(true)
            .withTopazAppId(topazAppId)
            .withAccountId(accountId)
            .withDebug(debug)
            .withFirstInstallInfo(
                LegacyTopazInfoRetriever.getLegacyFirstInstallId(context),
                LegacyTopazInfoRetriever.getActivationDate(context),
                DeviceInfo.getAppVersionName(context).orEmpty(),
                DeviceInfo.getAppVersionCode(context),
            )
            .finishInit()
        // The libs wrapper and the GDPR subscription are set up only after the platform analytics
        // has finished its init.
        LibsAnalyticsWrapper.instance = LibsAnalyticsWrapper(LibsAnalyticsManager.getInstance())
        AnalyticsGDPRSubscriber.subscribe(LibsAnalyticsManager.getInstance(), GDPRHelper.getInstance())
        // Always returns true. A failing init surfaces as an exception instead.
        return true
    }

    @JvmStatic
    fun sendEvent(name: String, paramsJson: String?) = instance.sendEvent(name, params(paramsJson))

    @JvmStatic
    fun sendEventOnce(name: String, paramsJson: String?): Boolean = instance.sendEventOnce(name, params(paramsJson))

    @JvmStatic
    fun trackScreen(screenName: String) = instance.trackScreen(screenName)

    @JvmStatic
    fun addHeaderModifier(key: String?, value: String) = instance.addHeaderModifier(key, value)

    @JvmStatic
    fun triggerAllEventsUpload() = instance.triggerAllEventsUpload()

    @JvmStatic
    fun getFIU(): String = instance.getFIU()

    /**
     * Null, empty or blank input gives an empty map, so "  " becomes {}. Malformed JSON makes Gson
     * throw.
     */
    private fun params(json: String?): Map<String, String> =
        if (json.isNullOrBlank()) emptyMap() else GsonProvider.gsonInstance.fromJson(json, paramsType)
}
