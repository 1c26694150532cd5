/*
 * Polls for a newer ads configuration on a fixed interval and applies it to the builder when it
 * changes. start runs a timer, and on each tick evaluateReloadPolicy asks the configuration
 * service whether the builder's applied config is the latest one. Only a changed response triggers
 * a reload, tagged with the cads source. Unchanged and error responses are only logged, so a
 * failed check does not stop later ticks.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.delivery.AdsBuilder
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigSource
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationErrorResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationHasChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationReloaderService
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationService
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationUnChangedResponse
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import java.util.concurrent.TimeUnit

class IntervalConfigurationReloader(
    private val configurationService: ConfigurationService,
    private val configurationReloadIntervalInSeconds: Int = Constants.DEFAULT_CONFIGURATION_RELOAD_IN_SECONDS
) : ConfigurationReloaderService {
    private val log = Logger(this, LoggingPackage.CONFIG)

    override fun start(builder: AdsBuilder) {
        // The interval is in seconds, and the first tick comes one full period after start. For
        // example, 300 gives a first check at 300 s and then one every 300 s after that.
        Observable.interval(configurationReloadIntervalInSeconds.toLong(), TimeUnit.SECONDS)
                .timeInterval()
                .subscribe(
                        {
                            // Each tick subscribes to its own evaluation and logs that
                            // evaluation's errors here, so they never reach the outer timer
                            // subscription and end it.
                            evaluateReloadPolicy(builder).subscribe({}, { error ->
                                log.error("error reloading config", mapOf("type" to LogType.CADS_ERROR), error)
                            })
                        },
                        { log.error("error reloading config", mapOf("type" to LogType.CADS_ERROR), it) },
                        {
                            log.warning("config reload process has stoped, this should never happen",
                                    mapOf("type" to LogType.CADS_ERROR))
                        })
    }

    override fun evaluateReloadPolicy(builder: AdsBuilder): Completable {
        // Single.just reads builder.appliedConfig at the moment evaluateReloadPolicy is called,
        // and the freshness check compares against that value.
        return Single.just(builder.appliedConfig)
                .flatMap(configurationService::isLatest)
                .flatMapCompletable {
                    when (it) {
                        is ConfigurationHasChangedResponse -> {
                            log.debug("config has changed",
                                    mapOf(
                                            "type" to LogType.CADS,
                                            "newConfig" to it.adsConfig
                                    ))
                            // This is the only branch that returns other work: the completable
                            // from reloadProxy takes the place of the default completion, so its
                            // errors reach the caller.
                            return@flatMapCompletable builder.reloadProxy(it.adsConfig, AdsConfigSource.cads)
                        }
                        is ConfigurationUnChangedResponse -> {
                            log.debug("config unchanged",
                                    mapOf(
                                            "type" to LogType.CADS,
                                            "config" to it.adsConfig
                                    ))
                        }
                        is ConfigurationErrorResponse -> {
                            log.error("error fetching config",
                                    mapOf("type" to LogType.CADS_ERROR),
                                    it.error)
                        }
                        else -> {
                            // A response outside the three known types throws here, which fails
                            // the returned Completable with this exception.
                            throw IllegalStateException("new added class must be handled here")
                        }
                    }
                    return@flatMapCompletable Completable.complete()
                }
    }
}
