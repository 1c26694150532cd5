/*
 * Holds the providers section of a configuration response as Gson deserializes it, with each
 * property bound to its JSON key through @SerializedName. Every property is nullable, so a key
 * missing from the JSON leaves its property null rather than failing the parse.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * Apart from id and providerTestMode, each property holds one ad network's settings object. Their
 * null defaults let Kotlin code build an instance by passing only id and providerTestMode.
 */
data class ConfigurationResponseProviders(
    @SerializedName("id")
    val id: String?,
    @SerializedName("provider_test_mode")
    val providerTestMode: String?,
    @SerializedName("adcolony")
    val adcolony: Adcolony? = null,
    @SerializedName("adspot")
    val adspot: Adspot? = null,
    @SerializedName("amazon")
    val amazon: Amazon? = null,
    @SerializedName("applovin")
    val applovin: Applovin? = null,
    @SerializedName("applovin_mediation")
    val applovinMediation: ApplovinMediation? = null,
    @SerializedName("chartboost")
    val chartboost: Chartboost? = null,
    @SerializedName("inmobi")
    val inmobi: Inmobi? = null,
    @SerializedName("ironsource")
    val ironsource: Ironsource? = null,
    @SerializedName("mintegral")
    val mintegral: Mintegral? = null,
    @SerializedName("mopub")
    val mopub: Mopub? = null,
    @SerializedName("mopub_mediation")
    val mopubMediation: MopubMediation? = null,
    @SerializedName("smaato")
    val smaato: Smaato? = null,
    @SerializedName("tapjoy")
    val tapjoy: Tapjoy? = null,
    @SerializedName("tiktok")
    val tiktok: Tiktok? = null,
    @SerializedName("unityads")
    val unityads: UnityAds? = null,
    @SerializedName("vungle")
    val vungle: Vungle? = null,
    @SerializedName("fyber")
    val fyber: Fyber? = null
)
