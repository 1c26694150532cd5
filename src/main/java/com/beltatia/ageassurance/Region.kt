package com.beltatia.ageassurance

/**
 * Represents the user's country and optional administrative region.
 *
 * @property country ISO 3166-1 alpha-2 country code, e.g. "US"
 * @property region optional sub-region / state code, e.g. "CA"
 */
data class Region(
  val country: String,
  val region: String? = null
) {
  override fun toString(): String {
    // A null or empty region prints the country only, so "US" or, with "CA", "US/CA".
    return if (region.isNullOrEmpty()) country else "$country/$region"
  }
}
