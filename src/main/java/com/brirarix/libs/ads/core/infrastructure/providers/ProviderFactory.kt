/*
 * Builds the registry of ad network providers by reading provider descriptions and instantiating
 * each listed class by reflection. Descriptions come from DeliveryContext.metadataService when one
 * is set, otherwise from AndroidMetadataService, which uses the PROVIDERS_JSON default defined
 * here when the manifest has none. Both maps are lazy, so DeliveryContext must hold its
 * metadataService or context before either map is first read; once built, the result is cached for
 * the life of the process. realTimeBiddingProviders is derived from providers.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.infrastructure.context.DeliveryContext
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.ADCOLONY
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.ADMOB
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.APPLOVIN
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.APPLOVIN_MEDIATION
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.CHARTBOOST
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.DUMMY
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.FACEBOOK
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.FYBER
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.INMOBI
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.IRONSOURCE
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.MINTEGRAL
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.MOPUB
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.SMAATO
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.TIKTOK
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.UNITYADS
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData.VUNGLE

/**
 * Default providers list, used when the application metadata doesn't define one
 */
const val PROVIDERS_JSON = """
{
  "providers": [
    {"name":"${ADCOLONY}", "short_id": "ac", "classname":"com.brirarix.libs.ads.adnets.adcolony.AdColonyProvider"},
    {"name":"${ADMOB}", "short_id": "am" ,"classname":"com.brirarix.libs.ads.adnets.admob.AdmobProvider"},
    {"name":"${APPLOVIN}", "short_id": "al", "classname":"com.brirarix.libs.ads.adnets.applovin.AppLovinProvider"},
    {"name":"${APPLOVIN_MEDIATION}", "short_id": "al_mediation", "classname":"com.brirarix.libs.ads.adnets.applovinmediation.AppLovinMediationProvider"},
    {"name":"${CHARTBOOST}", "short_id": "cb", "classname":"com.brirarix.libs.ads.adnets.chartboost.ChartboostProvider"},
    {"name":"${FACEBOOK}", "short_id": "fb", "classname":"com.brirarix.libs.ads.adnets.facebook.FacebookProvider"},
    {"name":"${FYBER}", "short_id": "fy", "classname":"com.brirarix.libs.ads.adnets.fyber.FyberProvider"},
    {"name":"${INMOBI}", "short_id": "im", "classname":"com.brirarix.libs.ads.adnets.inmobi.InmobiProvider"},
    {"name":"${IRONSOURCE}", "short_id": "is", "classname":"com.brirarix.libs.ads.adnets.ironsource.IronsourceProvider"},
    {"name":"${MINTEGRAL}", "short_id": "mi", "classname":"com.brirarix.libs.ads.adnets.mintegral.MintegralProvider"},
    {"name":"${MOPUB}", "short_id": "mp", "classname":"com.brirarix.libs.ads.adnets.mopub.MopubProvider"},
    {"name":"${SMAATO}", "short_id": "sm", "classname":"com.brirarix.libs.ads.adnets.smaato.SmaatoProvider"},
    {"name":"${TIKTOK}", "short_id": "tt", "classname":"com.brirarix.libs.ads.adnets.tiktok.TiktokProvider"},
    {"name":"${UNITYADS}", "short_id": "un", "classname":"com.brirarix.libs.ads.adnets.unityads.UnityAdsProvider"},
    {"name":"${VUNGLE}", "short_id": "vu", "classname":"com.brirarix.libs.ads.adnets.vungle.VungleProvider"},
    {"name":"${DUMMY}", "short_id": "du", "classname":"com.brirarix.libs.ads.utils.DummyProvider"}
  ]
}
"""

/**
 * A single object, so every caller shares the same provider instances.
 */
object ProviderFactory {

    private val gson = Gson()

    val logger = Logger(this, LoggingPackage.SETUP)

    /**
     * Keyed by each description's name, e.g. "admob"; a later description with the same name
     * replaces the earlier instance. Classes that fail to load, construct or cast are logged and
     * left out, so the map can hold fewer entries than there are descriptions, down to none.
     */
    val providers: Map<String, ProviderService> by lazy {

        val providers = mutableMapOf<String, ProviderService>()
        // An injected MetadataService wins; otherwise the manifest is read through the application
        // context.
        val metadataService = DeliveryContext.metadataService ?: AndroidMetadataService(DeliveryContext.context)

        for (
            providerInfo in metadataService.getProvidersDescription()
        ) {
            try {
                // Throws ClassNotFoundException when the network's module is not on the classpath;
                // that is caught below, so the default list can name networks the app does not
                // bundle.
                val provider = Class.forName(providerInfo.classname)
                // Calls the public no-argument constructor, so a provider class without one fails
                // here.
                val providerInstance = provider.newInstance()
                logger.info(
                    "Provider created", mapOf(
                        "type" to LogType.SETUP,
                        "provider" to providerInfo.name
                    )
                )
                // The cast comes after the info log, so a class that is not a ProviderService is
                // logged as created and then as a creation error.
                providers[providerInfo.name] = providerInstance as ProviderService
            } catch (e: Exception) {
                // Only Exception is caught, so Errors raised by a provider's static setup, such as
                // ExceptionInInitializerError, propagate out of the lazy initializer.
                logger.warning(
                    "Provider creation error",
                    mapOf(
                        "type" to LogType.SETUP,
                        "provider" to providerInfo.name,
                        "message" to e.message
                    )
                )
            }
        }
        providers
    }

    /**
     * Those providers that also implement RealTimeBiddingProviderService, with the same keys and
     * instances; first reading it also builds providers.
     */
    val realTimeBiddingProviders: Map<String, RealTimeBiddingProviderService> by lazy {
        providers
            .filterValues { it is RealTimeBiddingProviderService }
            .mapValues { it.value as RealTimeBiddingProviderService }
    }

}
