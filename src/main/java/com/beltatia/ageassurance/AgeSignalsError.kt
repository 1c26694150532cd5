/*
 * Maps numeric age-signals error codes to entries that carry a description and a retry hint, plus
 * two codes for failures outside that list. fromCode turns a raw code into an entry.
 * isAvailabilityError groups the entries that mean the API cannot be used on this device;
 * NETWORK_ERROR, CANNOT_BIND_TO_SERVICE and CLIENT_TRANSIENT_ERROR are left out of that group.
 */
package com.beltatia.ageassurance

enum class AgeSignalsError(
  val code: Int,
  val description: String,
  val isRetryable: Boolean
) {
  API_NOT_AVAILABLE(
    -1,
    "The Play Age Signals API is not available. The Play Store app version installed on the device might be old.",
    isRetryable = true
  ),
  PLAY_STORE_NOT_FOUND(
    -2,
    "No Play Store app is found on the device.",
    isRetryable = true
  ),
  NETWORK_ERROR(
    -3,
    "No available network is found.",
    isRetryable = true
  ),
  PLAY_SERVICES_NOT_FOUND(
    -4,
    "Play Services is not available or its version is too old.",
    isRetryable = true
  ),
  CANNOT_BIND_TO_SERVICE(
    -5,
    "Binding to the service in the Play Store has failed.",
    isRetryable = true
  ),
  PLAY_STORE_VERSION_OUTDATED(
    -6,
    "The Play Store app needs to be updated.",
    isRetryable = true
  ),
  PLAY_SERVICES_VERSION_OUTDATED(
    -7,
    "Play Services needs to be updated.",
    isRetryable = true
  ),
  CLIENT_TRANSIENT_ERROR(
    -8,
    "There was a transient error in the client device.",
    isRetryable = true
  ),

  /**
   * From this entry on, every entry is non-retryable, while all eight entries above are retryable.
   */
  APP_NOT_OWNED(
    -9,
    "The app was not installed by Google Play.",
    isRetryable = false
  ),
  SDK_VERSION_OUTDATED(
    -10,
    "The Play Age Signals SDK version is no longer supported.",
    isRetryable = false
  ),

  // Internal errors

  INTERNAL_ERROR(
    -100,
    "Unknown internal error.",
    isRetryable = false
  ),
  UNKNOWN_ERROR(
    0,
    "Unknown error occurred.",
    isRetryable = false
  );

  /**
   * Whether the error is related to the availability of Age Signals API on the device.
   */
  val isAvailabilityError : Boolean
    get() = setOf(API_NOT_AVAILABLE,
      PLAY_STORE_NOT_FOUND,
      PLAY_SERVICES_NOT_FOUND,
      PLAY_STORE_VERSION_OUTDATED,
      PLAY_SERVICES_VERSION_OUTDATED,
      APP_NOT_OWNED,
      SDK_VERSION_OUTDATED).contains(this)

  companion object {
    // A code with no matching entry, for example -42, falls back to UNKNOWN_ERROR, which is also
    // the entry for code 0.
    fun fromCode(code: Int): AgeSignalsError =
      AgeSignalsError.entries.firstOrNull { it.code == code } ?:
      UNKNOWN_ERROR
  }
}
