/*
 * Forwards GDPR consent to analytics. subscribe registers a listener on the helper, and each
 * Granted status sends a UserDataConsent event through the given manager. Other statuses and
 * ask-for-consent updates are ignored.
 */
package com.eldatec.libs.analytics

import com.eldatec.libs.gdpr.GDPRHelper
import com.eldatec.libs.gdpr.OnShouldAskForConsentListener

object AnalyticsGDPRSubscriber {

    /**
     * Attaches an [OnShouldAskForConsentListener] to [gdprHelper].
     */
    @JvmStatic
    fun subscribe(analytics: AnalyticsManager, gdprHelper: GDPRHelper) {

        val gdprListener = object : OnShouldAskForConsentListener {
            // Whether consent should be asked has no effect on analytics.
            override fun shouldAskForConsentUpdated(should: Boolean) {}

            override fun gdprConsentStatusUpdated(consentStatus: GDPRHelper.ConsentStatus) {
                when (consentStatus) {
                    // Nothing here deduplicates, so every Granted notification sends another
                    // event.
                    GDPRHelper.ConsentStatus.Granted -> {
                        sendGDPRGrantedEvent(analytics)
                    }
                    else -> Unit
                }
            }
        }

        gdprHelper.addListener(gdprListener)
    }


    private fun sendGDPRGrantedEvent(manager: AnalyticsManager) {
        manager.sendEvent(
            "UserDataConsent",
            mapOf(
                "type" to "AdvertisingIDForTargetedAds"
            )
        )
    }

}
