/*
 * Converts raw integer verification statuses into a small enum.
 */
package com.beltatia.ageassurance

enum class AgeVerificationStatus(val value: Int) {
  UNKNOWN(-1),
  VERIFIED(0),
  SUPERVISED(1),
  DECLARED(2);

  companion object {
    /**
     * Raw 1–3 give SUPERVISED and 5 gives DECLARED; 4, null and others give UNKNOWN.
     */
    fun fromInt(value: Int?): AgeVerificationStatus {
      return when (value) {
        0 -> VERIFIED
        1, 2, 3 -> SUPERVISED
        5 -> DECLARED
        null -> UNKNOWN
        else -> UNKNOWN
      }
    }
  }
}
