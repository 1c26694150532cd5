/*
 * Holds one ad unit's settings as decoded by kotlinx.serialization, with the ad type read through
 * AdTypeSerializer; each nullable setting has a getter that returns a fixed value when it is null.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import adsmanager.core.api.AdTypeSerializer
import kotlinx.serialization.Serializable

/**
 * A field missing from the input takes its declared default, while an explicit null stays null and
 * is resolved only by the matching WithFallback getter.
 */
@Serializable
data class WildAdUnitConfig(
  val adUnitId: String,
  @Serializable(with = AdTypeSerializer::class) val adType: AdType,
  val revenue: Double? = null,
  val isEnabled: Boolean? = true,
  val isPlayable: Boolean? = false,
  val networkName: String? = "testNetwork",
  val loadDelayMs: Long? = 100L,
  val shouldDelayLoad: Boolean? = true,
  val shouldFailLoad: Boolean? = false,
  val showDelayMs: Long? = 100L,
  val shouldDelayShow: Boolean? = true,
  val shouldFailShow: Boolean? = false,
) {
  fun isEnabledWithFallback(): Boolean = isEnabled ?: true

  fun isPlayableWithFallback(): Boolean = isPlayable ?: false

  /**
   * Revenue defaults to null, so an unset revenue reads as 0.001.
   */
  fun revenueWithFallback(): Double = revenue ?: 0.001

  fun networkNameWithFallback(): String = networkName ?: "testNetwork"

  /**
   * An omitted loadDelayMs gives 100 ms through the constructor default, but an explicit null
   * gives 500 ms here.
   */
  fun loadDelayMsWithFallback(): Long = loadDelayMs ?: 500

  fun shouldDelayLoadWithFallback(): Boolean = shouldDelayLoad ?: true

  fun shouldFailLoadWithFallback(): Boolean = shouldFailLoad ?: false

  fun showDelayMsWithFallback(): Long = showDelayMs ?: 100

  fun shouldDelayShowWithFallback(): Boolean = shouldDelayShow ?: true

  fun shouldFailShowWithFallback(): Boolean = shouldFailShow ?: false
}
