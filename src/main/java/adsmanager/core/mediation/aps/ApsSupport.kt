package adsmanager.core.mediation.aps

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger

import java.util.ServiceLoader

/**
 * Resolves the APS bid loader through [ServiceLoader], so the APS module stays optional.
 */
internal object ApsSupport {

    /** The bundled [IApsBidLoader] implementation, or null (with a WARNING) when the APS module is not bundled. */
    fun createLoader(): IApsBidLoader? {
        // A broken provider makes iteration throw ServiceConfigurationError. It is caught, logged
        // as ERROR and treated like a missing module, so the WARNING below is logged too.
        val loader = runCatching {
            ServiceLoader.load(IApsBidLoader::class.java, IApsBidLoader::class.java.classLoader).firstOrNull()
        }.getOrElse {
            WildLogger.log("[Mediation] APS loader could not be instantiated", LogLevel.ERROR, it)
            null
        }
        if (loader == null) {
            WildLogger.log(
                "[Mediation] APS enabled but its module is not bundled, loading MAX without an Amazon bid",
                LogLevel.WARNING,
            )
        }
        return loader
    }
}
