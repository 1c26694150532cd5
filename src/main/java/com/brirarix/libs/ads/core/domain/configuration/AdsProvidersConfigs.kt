/*
 * Groups optional configuration objects for many ad providers into one mutable holder, with one
 * nullable slot per provider.
 */
package com.brirarix.libs.ads.core.domain.configuration

/**
 * All twenty slots default to null, so callers name only the providers they configure; as a data
 * class it compares, hashes and copies by every slot, and because the slots are vars its hash
 * changes when one is reassigned.
 */
data class AdsProvidersConfigs(
    var adColonyConfig: AdColonyConfig? = null,
    var adMobConfig: AdMobConfig? = null,
    var adSpotConfig: AdSpotConfig? = null,
    var amazonConfig: AmazonConfig? = null,
    var appLovinConfig: AppLovinConfig? = null,
    var appLovinMediationConfig: AppLovinMediationConfig? = null,
    var chartboostConfig: ChartboostConfig? = null,
    var facebookConfig: FacebookConfig? = null,
    var fyberConfig: FyberConfig? = null,
    var inmobiConfig: InMobiConfig? = null,
    var ironSourceConfig: IronSourceConfig? = null,
    var mintegralConfig: MintegralConfig? = null,
    var mopubConfig: MoPubConfig? = null,
    var myTargetConfig: MyTargetConfig? = null,
    var smaatoConfig: SmaatoConfig? = null,
    var tapjoyConfig: TapjoyConfig? = null,
    var tikTokConfig: TikTokConfig? = null,
    var unityAds: UnityAdsConfig? = null,
    var vungleConfig: VungleConfig? = null,
    var dummyConfig: DummyConfig? = null
)
