/*
 * Gives read-only access to the GDPR consent, child-directed app and user-cannot-consent flags.
 */
package com.brirarix.libs.ads.core.domain.regulations

interface RegulationConsentReader {
    fun getCurrentGDPRConsentStatus(): Boolean
    fun getIsApplicationChildDirected(): Boolean
    fun getUserCantGiveGDPRConsent(): Boolean
}
