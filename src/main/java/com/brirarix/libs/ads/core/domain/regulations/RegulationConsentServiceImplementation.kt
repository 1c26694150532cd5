/*
 * Keeps the three regulation flags in a repository and passes each change on to the provider
 * services. The constructor seeds the repository from the given map. The getters read the
 * repository back and fall back to a logged default. Every setter writes the repository first and
 * then calls setRegulationStatus on each provider that getAllInitialized returns.
 */
package com.brirarix.libs.ads.core.domain.regulations

import com.brirarix.libs.ads.core.domain.providers.ProviderServiceLocator
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

internal class RegulationConsentServiceImplementation(
    initialConsentStatuses: Map<Regulation, Boolean>,
    private val providerServiceLocator: ProviderServiceLocator,
    private val regulationsConsentStatusRepository: RegulationsConsentStatusRepository
) : RegulationConsentService {

    private val logger: Logger = Logger(this, LoggingPackage.DOMAIN)

    /**
     * Initial values are only stored, not sent to providers, so a provider hears about a
     * regulation only when a setter later runs.
     */
    init {
        regulationsConsentStatusRepository.putAll(initialConsentStatuses)
    }

    /**
     * If the repository holds no value for hasGDPRConsent, this returns true, so an unset status
     * counts as consent granted.
     */
    override fun getCurrentGDPRConsentStatus(): Boolean {
        return getStatusForRegulation(Regulation.hasGDPRConsent, DEFAULT_GDPR_CONSENT)
    }

    override fun getIsApplicationChildDirected(): Boolean {
        return getStatusForRegulation(Regulation.isApplicationChildDirected, DEFAULT_IS_CHILD_APP)
    }

    override fun getUserCantGiveGDPRConsent(): Boolean {
        return getStatusForRegulation(Regulation.isUserCantGiveGDPRConsent, DEFAULT_USER_CANT_GIVE_GDPR_CONSENT)
    }

    /**
     * The repository is written before providers are notified, so getCurrentGDPRConsentStatus
     * already returns false while the providers are being called.
     */
    override fun revokeGDPRConsent() {
        regulationsConsentStatusRepository.put(Regulation.hasGDPRConsent, false)

        notifyProviders(Regulation.hasGDPRConsent, false)
    }

    override fun grantGDPRConsent() {
        regulationsConsentStatusRepository.put(Regulation.hasGDPRConsent, true)

        notifyProviders(Regulation.hasGDPRConsent, true)
    }

    override fun setIsApplicationChildDirected(status: Boolean) {
        regulationsConsentStatusRepository.put(Regulation.isApplicationChildDirected, status)
        notifyProviders(Regulation.isApplicationChildDirected, status)
    }

    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        regulationsConsentStatusRepository.put(Regulation.isUserCantGiveGDPRConsent, status)
        notifyProviders(Regulation.isUserCantGiveGDPRConsent, status)
    }

    /**
     * Only providers returned by getAllInitialized at call time are told, and this class does not
     * replay the status to providers initialized afterwards.
     */
    private fun notifyProviders(regulation: Regulation, newStatus: Boolean) {
        providerServiceLocator.getAllInitialized().forEach { providerService ->
            providerService.setRegulationStatus(regulation, newStatus)
        }
    }

    /**
     * Returns the stored value when it is non-null. Otherwise it logs a warning tagged
     * UNHANDLED_ERROR and returns defaultValue. For example, with an empty repository,
     * getIsApplicationChildDirected returns false and logs on every call.
     */
    private fun getStatusForRegulation(regulation: Regulation, defaultValue: Boolean): Boolean {
        return regulationsConsentStatusRepository.get(regulation) ?: run {
            val attributes = mapOf("type" to LogType.UNHANDLED_ERROR)
            logger.warning("Could not get a consent status for $regulation. We are returning $defaultValue as a fallback value", attributes)

            defaultValue
        }
    }

    /**
     * These fallbacks apply only when a read finds nothing stored: consent is assumed granted, the
     * app is assumed not child-directed, and the user is assumed able to consent.
     */
    companion object {
        private const val DEFAULT_GDPR_CONSENT = true
        private const val DEFAULT_IS_CHILD_APP = false
        private const val DEFAULT_USER_CANT_GIVE_GDPR_CONSENT = false
    }
}
