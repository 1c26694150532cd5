/*
 * Lists known ad networks, each with a display label in rawValue, and maps network names reported
 * by mediation onto them. fromString lowercases its input and compares it with a fixed set of
 * aliases, so several spellings fold onto one entry. For example, "Meta", "Meta Audience Network"
 * and "Facebook" all give FACEBOOK. Any name without a branch gives UNKNOWN instead of throwing.
 */
package adsmanager.core.api

enum class AdNetwork (val rawValue: String) {
    AD_COLONY("AdColony"),
    ADMOB("Google AdMob"),
    AL_MEDIATION("Al Mediation"),
    APP_LOVIN("AppLovin"),
    APPLOVIN_EXCHANGE("APPLOVIN_EXCHANGE"),
    APS("APS"),
    BID_MACHINE("BidMachine"),
    BIGO_ADS("BigoAds"),
    CHART_BOOST("ChartBoost"),
    DIRECT_DEALS("DirectDeals"),
    DT_EXCHANGE("DT Exchange"),
    FACEBOOK("Facebook"),
    FYBER("Fyber"),
    HYPR_MX("HyprMX"),
    IN_MOBI("InMobi"),
    IN_MOBI_NATIVE("INMOBI_NATIVE_BIDDING"),
    IRON_SOURCE("ironSource"),
    LIFTOFF("Liftoff Monetize"),
    MINTEGRAL("Mintegral"),
    MOBILE_FUX("MobileFux"),
    MOLOCO("Moloco"),
    OGURY("Ogury"),
    PANGLE("Pangle"),
    BRIRARIX("Brirarix"),
    SMAAO("Smaao"),
    SUPER_AWESOME("SuperAwesome"),
    TAP_JOY("TapJoy"),
    TENCENT("Tencent"),
    UN("Un"),
    UNITY_ADS("Unity Ads"),
    VERVE("Verve"),
    VUNGLE("Vungle"),
    YANDEX("Yandex"),
    /**
     * UNKNOWN is the result for any name fromString does not recognise.
     */
    UNKNOWN("Unknown");

    companion object {
        fun fromString(adNetworkName: String): AdNetwork {
            // Matching ignores case but is otherwise exact, with no trimming, so " AdMob" with a
            // leading space gives UNKNOWN. Aliases also cover names that differ from the enum
            // labels. For example, "Google AdMob Native" lowercases to "google admob native" and
            // gives ADMOB, "Amazon Ad Marketplace" gives APS, and "ironSourceAds" gives
            // IRON_SOURCE.
            return when (adNetworkName.lowercase()) {
                "liftoff monetize" -> LIFTOFF
                "brirarix" -> BRIRARIX
                "directdeals" -> DIRECT_DEALS
                "tencent" -> TENCENT
                "liftoff monetize native" -> LIFTOFF
                "adcolony" -> AD_COLONY
                "hyprmx" -> HYPR_MX
                "inmobi" -> IN_MOBI
                "moloco" -> MOLOCO
                "pangle" -> PANGLE
                "ironsource" -> IRON_SOURCE
                "tapjoy" -> TAP_JOY
                "vungle" -> VUNGLE
                "yandex" -> YANDEX
                "inmobi_native_bidding" -> IN_MOBI_NATIVE
                "dt exchange" -> DT_EXCHANGE
                "al_mediation" -> AL_MEDIATION
                "unity ads" -> UNITY_ADS
                "amazon ad marketplace" -> APS
                "unityads" -> UNITY_ADS
                "bigoads" -> BIGO_ADS
                "superawesome" -> SUPER_AWESOME
                "un" -> UN
                "aps" -> APS
                "meta" -> FACEBOOK
                "admob" -> ADMOB
                "fyber" -> FYBER
                "ogury" -> OGURY
                "google ad manager" -> ADMOB
                "smaao" -> SMAAO
                "verve" -> VERVE
                "liftoff" -> LIFTOFF
                "google admob native" -> ADMOB
                "bidmachine" -> BID_MACHINE
                "facebook" -> FACEBOOK
                "mobilefux" -> MOBILE_FUX
                "google admob" -> ADMOB
                "mintegral" -> MINTEGRAL
                "applovin" -> APP_LOVIN
                "applovin_exchange" -> APPLOVIN_EXCHANGE
                "ironsourceads" -> IRON_SOURCE
                "chartboost" -> CHART_BOOST
                "meta audience network" -> FACEBOOK
                else -> UNKNOWN
            }
        }
    }
}
