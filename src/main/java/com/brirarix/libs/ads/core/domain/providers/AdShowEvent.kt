/*
 * Wraps an AdShowEventName so that ad show streams can emit typed events. Each companion factory
 * returns a new instance for one name, covering view start, completion, error, click, close and
 * request, plus video reward outcomes.
 */
package com.brirarix.libs.ads.core.domain.providers

class AdShowEvent(val adShowEventName: AdShowEventName) {
  companion object {
    fun viewStarted() = AdShowEvent(AdShowEventName.ViewStarted)
    fun viewCompleted() = AdShowEvent(AdShowEventName.ViewCompleted)
    fun viewError() = AdShowEvent(AdShowEventName.ViewError)
    fun viewClicked() = AdShowEvent(AdShowEventName.ViewClicked)

    fun videoRewarded() = AdShowEvent(AdShowEventName.VideoRewarded)
    fun videoNotRewarded() = AdShowEvent(AdShowEventName.VideoNotRewarded)
    fun viewClosed() = AdShowEvent(AdShowEventName.ViewClosed)
    fun viewRequest() = AdShowEvent(AdShowEventName.ViewRequest)
  }
}
