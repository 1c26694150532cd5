/*
 * Adapts the ads SDK's platform interface to the AnalyticsManager singleton and
 * AnalyticsInfoRetriever, which supply events, first-run status, activation date and the install
 * id. Every setter ignores its argument and the session count is always zero, so nothing written
 * through this wrapper is stored.
 */
package adsmanager.core.platform

import adsmanager.core.api.IPlatformWrapper
import android.app.Activity
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.analytics.AnalyticsManager

internal class WLPPlatformWrapper(val activity: Activity) : IPlatformWrapper {

        /**
         * Looked up through getInstance on each access rather than held in a field.
         */
        private val analytics: AnalyticsManager
                get() = AnalyticsManager.getInstance()

        override fun sendAnalyticsEvent(name: String, parameters: Map<String, String>) {
                analytics.sendEvent(name, parameters)
        }

        override fun getSessionCount(): Int {
                return 0
        }

        override fun setSessionCount(count: Int) {
        }

        override fun isFirstSession(): Boolean {
                return AnalyticsInfoRetriever.getLegacyIsFirstRun(activity)
        }

        override fun getActivateDateTimestamp(): Int {
                val dateStr = AnalyticsInfoRetriever.getLegacyActivationDate(activity)
                return try {
                        val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                        // UTC keeps the result the same whatever the device's time zone.
                        format.timeZone = java.util.TimeZone.getTimeZone("UTC")
                        val date = format.parse(dateStr)
                        // For example, "2020-01-02" parses to UTC midnight and gives 1577923200
                        // seconds. A date that fails to parse or throws gives 0.
                        date?.let { (it.time / 1000).toInt() } ?: 0
                } catch (e: Exception) {
                        0
                }
        }

        override fun setActivateDateTimestamp(timestamp: Int) {
        }

        override fun getFirstInstallId(): String {
                return analytics.getFIU()
        }

        override fun setFirstInstallId(installId: String) {
        }
}
