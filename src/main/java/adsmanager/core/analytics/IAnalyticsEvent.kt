/*
 * Events expose a name and string parameters. Cache events add common parameters, and view events
 * add view parameters and optional ad info.
 */
package adsmanager.core.analytics

interface IAnalyticsEvent {
    val name: String
    val parameters: Map<String, String>
}

interface IAdsCacheEvent : IAnalyticsEvent {
    val common: AdsCommonParams
}

interface IAdsViewEvent : IAnalyticsEvent {
    val common: AdsViewParams
    val adInfo: adsmanager.core.mediation.WildAdInfo?
}
