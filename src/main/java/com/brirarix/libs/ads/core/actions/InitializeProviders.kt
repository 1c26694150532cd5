/*
 * Initializes the provider services that have placements in the ads config, giving each the same
 * context, config, bidding logger, consent reader and session service. Nothing runs until the
 * Completable from invoke is subscribed, and each subscription initializes the providers again.
 */
package com.brirarix.libs.ads.core.actions

import android.content.Context

import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.Completable

class InitializeProviders(
    private val providerServices: Map<String, ProviderService>,
    private val context: Context,
    private val adsConfig: AdsConfig,
    private val realTimeBiddingLogger: RealTimeBiddingLogger,
    private val regulationConsentService: RegulationConsentService,
    private val sessionService: SessionService
) {

    private val logger = Logger(this, LoggingPackage.DOMAIN)

    operator fun invoke(): Completable {
        return Completable.fromCallable {
            initialize(adsConfig)
        }
    }

    private fun initialize(adsConfig: AdsConfig) {
        // Entries are kept only when the config has placements for their map key, so providers
        // without placements are never initialized.
        providerServices
            .filter { (providerId, _) ->
                adsConfig.hasPlacements(providerId)
            }
            .forEach { (adNet, providerService) ->
                runCatching {
                    // Each initialization is wrapped on its own, so a failure, including a failed
                    // cast of the consent service, is logged with the provider key and config
                    // while the remaining providers still run; the Completable completes either
                    // way.
                    providerService.initWithProviderConfig(
                        context,
                        adsConfig,
                        realTimeBiddingLogger,
                        regulationConsentService as RegulationConsentReader,
                        sessionService
                    )
                }
                    .onFailure { throwable ->
                        logger.error(
                            "error initializing adnet with config", mapOf(
                                "type" to LogType.INITIALIZATION,
                                "adNet" to adNet,
                                "adsConfig" to adsConfig
                            ), throwable
                        )
                    }
            }
    }
}
