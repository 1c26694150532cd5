package adsmanager.core.legacy

import adsmanager.core.api.IPlatformWrapper
import android.app.Activity
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.analytics.AnalyticsManager

/** The standalone (TOPAZ) analytics stack behind the ads SDK's events and install data. */
internal class TFGLegacyWrapper(val activity: Activity) : IPlatformWrapper {

    override fun sendAnalyticsEvent(name: String, parameters: Map<String, String>) {
        AnalyticsManager.getInstance().sendEvent(name, parameters)
    }

    override fun getSessionCount(): Int = AnalyticsInfoRetriever.getSessionCount(activity).toInt()

    override fun setSessionCount(count: Int) {
    }

    override fun isFirstSession(): Boolean = AnalyticsInfoRetriever.isFirstRun(activity)

    /** Seconds since the epoch at UTC midnight of the activation day; 0 when it cannot be read. */
    override fun getActivateDateTimestamp(): Int = try {
        val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        format.timeZone = java.util.TimeZone.getTimeZone("UTC")
        format.parse(AnalyticsInfoRetriever.getActivationDate(activity))?.let { (it.time / 1000).toInt() } ?: 0
    } catch (e: Exception) {
        0
    }

    override fun setActivateDateTimestamp(timestamp: Int) {
    }

    override fun getFirstInstallId(): String = AnalyticsInfoRetriever.getFirstInstallId(activity)

    override fun setFirstInstallId(installId: String) {
    }
}
