package com.beltatia.platform.services.analytics

import android.content.Context
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazIdentification
import com.localytics.android.SessionHeaderCreator
import com.localytics.android.TopazClient

/**
 * Sends the platform's sessions, events and screens through the Topaz engine ([TopazClient]). The
 * client is set up at the first session; its uploads carry the manager's header.
 */
internal class TopazAnalytics(
    private val singleActivity: Boolean,
    private val platform: SupportedPlatforms,
    private val debug: Boolean,
    private val topazAppId: String,
    private val isReinstall: Boolean,
    private val sessionCloseListener: OnSessionCloseListener,
    private val topazIdentification: TopazIdentification,
) : AnalyticsProvider {

    private var started = false

    override fun startSession(context: Context) {
        if (!started && !TopazClient.isInitialized()) {
            TopazClient.setSessionHeaderCreator(SessionHeaderCreator { AnalyticsManager.instance?.createHeader().orEmpty() })
            // init opens the first session itself, once the engine's session exists
            TopazClient.init(context, singleActivity, platform, true, topazAppId, null, null)
            updateInstance()
        } else {
            TopazClient.open()
        }
        started = true
    }

    override fun endSession(context: Context) {
        TopazClient.close()
        sessionCloseListener.onSessionClose()
    }

    override fun updateInstance() {
        TopazClient.setValueForIdentifier("fiu", topazIdentification.firstInstallId)
        TopazClient.setValueForIdentifier("first_install_date", topazIdentification.firstInstallDate)
        TopazClient.setValueForIdentifier("install_id", topazIdentification.currentInstallId)
        TopazClient.setValueForIdentifier("reinstall", isReinstall.toString())
    }

    override fun sendEvent(name: String, params: Map<String, String>) {
        TopazClient.tagEvent(name, params)
    }

    override fun trackScreen(screenName: String) {
        TopazClient.tagScreen(screenName)
    }

    fun triggerAllEventsUpload() {
        TopazClient.triggerAllEventsUpload()
    }
}
