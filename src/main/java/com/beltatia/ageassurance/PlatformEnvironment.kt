package com.beltatia.ageassurance

enum class PlatformEnvironment(val value: String) {
  DEVELOPMENT("development"),
  STAGING("staging"),
  PRODUCTION("production");

  companion object {
    /** Safely parses a string into an environment, defaulting to DEVELOPMENT if not found. */
    @JvmStatic
    fun fromValue(value: String): PlatformEnvironment {
      // Matching ignores case: "Production" gives PRODUCTION, while "prod" or "" falls back to
      // DEVELOPMENT.
      return PlatformEnvironment.entries.find {
        it.value.equals(value, ignoreCase = true)
      } ?: DEVELOPMENT
    }
  }
}
