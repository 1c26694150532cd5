package com.beltatia.ageassurance

/**
 * Configuration for the Age Assurance SDK.
 */
data class AgeAssuranceConfig(
  /**
   * Force the advertising identifier swap.
   */
  val forceAdIdSwap: Boolean,

  /**
   * Skip age check entirely.
   */
  val skipAgeCheck: Boolean,

  /**
   * A list of [Region] specifying which regions to enable age checks.
   */
  val regionAllowlist: List<Region>,
) {
  /**
   * Regions use Region's own toString here, not the country/region form sent to analytics.
   */
  override fun toString(): String {
    val regions = regionAllowlist.joinToString(",")
    return "AgeAssuranceConfig(" +
        "forceAdIdSwap=$forceAdIdSwap, " +
        "skipAgeCheck=$skipAgeCheck, " +
        "regionAllowlist=[${regions}]" +
        ")"
  }
}
