/*
 * Runs the SDK's startup initializers as one Completable, each starting only after the previous
 * one completes: providers, event listeners, auctions, waterfalls, configuration reloader, then
 * banner rotation. The first error stops the rest of the chain, is logged as an analytics error,
 * and then still reaches the subscriber.
 */
package com.brirarix.libs.ads.core.actions

import com.brirarix.libs.ads.core.domain.InitializeWaterfalls
import com.brirarix.libs.ads.core.domain.auctions.InitializeAuctions
import com.brirarix.libs.ads.core.domain.banner.InitializeBannersRotationService
import com.brirarix.libs.ads.core.domain.configuration.InitializeConfigurationReloader
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.Completable

class Start(
    val initializeWaterfalls: InitializeWaterfalls,
    val initializeAuctions: InitializeAuctions,
    val initializeProviders: InitializeProviders,
    val initializeConfigurationReloader: InitializeConfigurationReloader,
    val initializeEventListeners: InitializeEventListeners,
    val initializeBannersRotationService: InitializeBannersRotationService
) {

    private val log = Logger(this, LoggingPackage.SETUP)

    operator fun invoke(): Completable {
        // Each initializer's invoke runs right away while the chain is built; andThen only orders
        // when the returned Completables are subscribed.
        return initializeProviders()
            .andThen(initializeEventListeners())
            .andThen(initializeAuctions())
            .andThen(initializeWaterfalls())
            .andThen(initializeConfigurationReloader())
            .andThen(initializeBannersRotationService())
            .doOnError {
                // The throwable goes both into the analytics map and as the log's cause.
                log.error(
                    "error on start initializers",
                    mapOf("type" to LogType.ANALYTICS_ERROR, "error" to it),
                    it
                )
            }
    }
}
