package com.brirarix.libs.ads.core.infrastructure.analytics

import android.app.Activity

import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleListener

/**
 * Sends the SDK's events through the analytics the SDK set up, with every value as text. Pending
 * events are uploaded when the app goes to the background.
 */
class BriraRixAnalytics(
    private val activity: Activity,
    private val analyticsManager: IAnalyticsManager
) : Analytics, LifecycleListener {

    override fun sendEvent(eventName: String, eventParams: Map<String, Any>) =
        analyticsManager.sendEvent(eventName, eventParams.mapValues { it.value.toString() })

    override fun onActivityPause() = analyticsManager.triggerAllEventsUpload()

    override fun onActivityCreate() {}
    override fun onActivityStart() {}
    override fun onActivityResume() {}
    override fun onActivityStop() {}
    override fun onActivityDestroy() {}
}
