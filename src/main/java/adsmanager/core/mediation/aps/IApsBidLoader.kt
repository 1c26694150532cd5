package adsmanager.core.mediation.aps

import adsmanager.core.configuration.ApsConfig

import android.content.Context

/**
 * Contract between the core library and the APS implementation, bound through
 * `java.util.ServiceLoader`. The loader is absent when the APS module is not on the classpath.
 */
interface IApsBidLoader {

    /** Initializes the APS SDK with [config]. */
    fun initialize(context: Context, config: ApsConfig)

    /** Fetches a bid for [request] and hands the outcome to [callback]. */
    fun loadBid(request: ApsBidRequest, callback: (ApsBid?) -> Unit)
}
