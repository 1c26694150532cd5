/*
 * Told of each consent answer GDPRHelper stores: status first, then whether to ask.
 */
package com.eldatec.libs.gdpr

interface OnShouldAskForConsentListener {
    fun shouldAskForConsentUpdated(should: Boolean)

    fun gdprConsentStatusUpdated(consentStatus: GDPRHelper.ConsentStatus)
}
