package adsmanager.core.mediation.max

import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.IWildMediationAdapterFactory
import adsmanager.core.mediation.MediationAdapterDeps

/**
 * Mediation adapter factory for the AppLovin MAX network.
 * Creates a [MaxMediationAdapter] from the given dependencies.
 */
class MaxMediationAdapterFactory : IWildMediationAdapterFactory {

    override val id = MediationId.MAX

    /**
     * Each call builds a new adapter. Dependencies are passed by position, so their order must
     * match MaxMediationAdapter's constructor.
     */
    override fun create(deps: MediationAdapterDeps): IWildMediationAdapter =
        MaxMediationAdapter(
            deps.adsConfig,
            deps.memoryMonitor,
            deps.activity,
            deps.adsAnalytics,
            deps.platformWrapper,
            deps.apsController,
            deps.telemetry
        )
}
