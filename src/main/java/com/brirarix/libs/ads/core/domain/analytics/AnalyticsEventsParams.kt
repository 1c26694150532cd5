/*
 * String keys for analytics parameter maps, shared by the mapper that builds base parameters and
 * by code that reads values back out of an event's parameters. Several constant names differ from
 * the key they hold, such as adType for "type", location for "placement" and isFallbackWaterfall
 * for "isCrosspromoWaterfall", so searches in the tracked data must use the string value.
 */
package com.brirarix.libs.ads.core.domain.analytics

object AnalyticsEventsParams {
  const val userType = "userType"
  /**
   * AnalyticsParamsMapper reads this key from event parameters and expects a String matching an
   * AdType name to derive waterfall tags.
   */
  const val adType = "type"
  const val sdkVersion = "sdkVersion"
  const val providerType = "providerType"
  const val provider = "provider"
  const val placementId = "provider_placement_id"
  const val country = "country"
  const val connectionType = "connection_type"
  const val duration = "duration"
  const val customUserId = "custom_user_id"
  const val idForVendor = "id_for_vendor"
  const val waterfallTags = "waterfallTags"
  const val isRTB = "isRTB"
  const val waterfallSize = "waterfallSize"

  // Crosspromo related
  const val isFallbackWaterfall = "isCrosspromoWaterfall"
  const val isFallbackEnabled = "crosspromoFallbackEnabled"
  /**
   * The mapper fills this key with the same value it finds under isFallbackWaterfall, so both keys
   * always carry equal values in a sent event.
   */
  const val isFallbackDisplay = "isFallbackDisplay"

  const val waterfallPosition = "waterfallPosition"
  const val location = "placement"
  const val error = "error"
  const val lastVisitedPositionInWaterfall = "lastVisitedPositionInWaterfall"
  const val trackingId = "trackingId"
  const val auctionId = "auctionId"
  const val reason = "reason"
  const val opportunityId = "opportunityId"

  const val adsTimestamp = "adsTimestamp"
  const val configuredTimeout = "configuredTimeout"
  const val adsEnabled = "adsEnabled"
  const val adsConfigSource = "adsConfigSource"

  const val cachedProviders = "cachedProviders"
  const val cacheId = "cacheId"
  const val endpoint = "endpoint"

  const val cacheRoutineResult = "cacheRoutineResult"

  const val mergePosition = "mergePosition"

}
