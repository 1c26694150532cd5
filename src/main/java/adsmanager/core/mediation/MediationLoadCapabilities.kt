package adsmanager.core.mediation

import adsmanager.core.configuration.CacheStrategy

/** Per-adapter load capabilities. */
data class MediationLoadCapabilities(
    val supportedStrategies: Set<CacheStrategy> = setOf(
        CacheStrategy.SERIAL,
        CacheStrategy.PARALLEL,
        CacheStrategy.HYBRID,
    ),
    val managesInternalRetry: Boolean = false,
)
