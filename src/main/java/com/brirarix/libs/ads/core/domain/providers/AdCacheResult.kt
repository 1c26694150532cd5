/*
 * The outcome of caching an ad, with the success flag fixed by each subclass and a reason only on
 * failure, plus the names of show events.
 */
package com.brirarix.libs.ads.core.domain.providers

open class AdCacheResult(val success: Boolean)

class AdCacheResultSuccess : AdCacheResult(true)

class AdCacheResultProviderFail(val reason: String) : AdCacheResult(false)

enum class AdShowEventName {
    ViewStarted, ViewCompleted, ViewError, ViewClicked, VideoRewarded, VideoNotRewarded, ViewClosed, ViewRequest
}
