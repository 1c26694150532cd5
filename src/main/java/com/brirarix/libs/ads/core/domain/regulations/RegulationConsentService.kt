/*
 * Adds writes to the reader: GDPR consent changes through grant and revoke, and the other two
 * flags through Boolean setters.
 */
package com.brirarix.libs.ads.core.domain.regulations

interface RegulationConsentService : RegulationConsentReader {
    fun revokeGDPRConsent()
    fun grantGDPRConsent()
    fun setIsApplicationChildDirected(status: Boolean)
    fun setUserCantGiveGDPRConsent(status: Boolean)
}
