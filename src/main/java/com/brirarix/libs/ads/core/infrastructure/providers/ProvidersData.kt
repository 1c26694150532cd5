/*
 * Network names used as keys in ProviderFactory.providers and as the name fields of the default
 * PROVIDERS_JSON.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

object ProvidersData {

    const val ADCOLONY = "adcolony"
    const val ADMOB = "admob"
    /**
     * ADSPOT has no entry in PROVIDERS_JSON, so it only gets a provider when the manifest list
     * names it.
     */
    const val ADSPOT = "adspot"
    const val APPLOVIN = "applovin"
    const val APPLOVIN_MEDIATION = "applovinmediation"
    const val CHARTBOOST = "chartboost"
    const val DUMMY = "dummy"
    const val FACEBOOK = "facebook"
    const val FYBER = "fyber"
    const val INMOBI = "inmobi"
    const val IRONSOURCE = "ironsource"
    const val MINTEGRAL = "mintegral"
    const val MOPUB = "mopub"
    const val SMAATO = "smaato"
    const val TIKTOK = "tiktok"
    const val UNITYADS = "unityads"
    const val VUNGLE = "vungle"

}
