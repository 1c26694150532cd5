/*
 * Names of the analytics events, each with the longName that AnalyticsLogger uses both as the log
 * message and as the event name sent to every analytics backend.
 */
package com.brirarix.libs.ads.core.domain.analytics

enum class EventType(val longName: String){
    cacheRoutineStart("ads:cache-routine-start"),
    cacheRoutineFinished("ads:cache-routine-finished"),
    cacheRoutineError("ads:cache-routine-error"),
    cacheRequest("ads:cache-request"),
    cacheSuccess("ads:cache-success"),
    cacheFail("ads:cache-fail"),
    /**
     * The tracked name is "ads:timeout", without the cache prefix the constant name suggests.
     */
    cacheTimeout("ads:timeout"),
    viewStart("ads:view-start"),
    viewClose("ads:view-close"),
    viewRequest("ads:view-request"),
    viewError("ads:view-error"),
    viewClick("ads:view-click"),
    /**
     * Tracked under the short name "ads:cview".
     */
    viewCompleted("ads:cview"),
    auctionRequest("ads:auction-request"),
    exchangeLatency("ads:exchange-latency"),
    exchangeDisabled("ads:exchange-disabled"),
    videoRewarded("ads:view-reward"),
    videoNotRewarded("ads:view-no-reward"),
    viewOpportunity("ads:view-opportunity"),
    missedOpportunity("ads:missed-opportunity"),
    displayFailed("ads:display-failed"),
    bidRequest("ads:bid-request"),
    bidLatency("ads:bid-latency"),
    cadsRequest("ads:cads-request"),
    cadsLatency("ads:cads-latency"),
    exception("ads:exception"),
}
