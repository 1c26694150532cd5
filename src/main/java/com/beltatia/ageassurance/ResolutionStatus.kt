package com.beltatia.ageassurance

/**
 * The resolution status of the age assurance session.
 */
enum class ResolutionStatus(val value: Int) {
  /** The status is unknown. */
  UNKNOWN(-1),

  /** Age assurance is pending completion. */
  PENDING(0),

  /** Age assurance has successfully been resolved. */
  RESOLVED(1),

  /** Age assurance has failed to resolve. */
  FAILED(2);
}
