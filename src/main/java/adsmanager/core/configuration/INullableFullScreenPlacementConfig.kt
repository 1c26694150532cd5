/*
 * Every property is nullable, so a placement sets only what it changes. The properties cover
 * enablement, daily caps, first-session and paying-user rules, background triggers, interval and
 * delay timing, and swap, back-to-back and forced-close settings.
 */
package adsmanager.core.configuration

/** Per-placement overrides of IFullScreenPlacementConfig: null takes the global value. */
interface INullableFullScreenPlacementConfig {
    val enabled: Boolean?
    val maxImpressionsPerDay: Int?
    val maxImpressionsPerDayEnabled: Boolean?
    val enabledOnFirstSession: Boolean?
    val enabledForPayingUser: Boolean?
    val triggerWhenBackFromBackground: Boolean?
    val minTimeOnBackground: Int?
    val minIntervalBetweenImpressions: Int?
    val shouldResetImpressionTimer: Boolean?
    val enableTimerBetweenImpressions: Boolean?
    val adTypeSwapConfig: AdSwapConfig?
    val backToBackConfig: BackToBackConfig?
    val delayToShowAd: Int?
    val forceCloseEnabled: Boolean?
    val forceCloseDelaySeconds: Int?
    val forceCloseBlockedAdNetworkNames: List<String>?
}
