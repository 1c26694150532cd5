package com.beltatia.ageassurance

import android.content.Context

/**
 * Protocol defining the public API for managing age signals and assurance statuses.
 */
interface IAgeAssuranceManager {
  val ageLower: Int?
  val ageUpper: Int?
  val verificationStatus: AgeVerificationStatus?
  val isChild: Boolean
  val isLimitingAdIdentifier: Boolean
  val resolutionStatus: ResolutionStatus

  fun setPlayerId(playerId: String)

  /**
   * Both callbacks are optional and default to null, so a caller can start the request without
   * listening for the outcome.
   */
  fun requestAgeSignals(
    context: Context,
    onSuccess: ((Int?, Int?, AgeVerificationStatus) -> Unit)? = null,
    onFailure: ((AgeSignalsError, Boolean) -> Unit)? = null,
  )

  fun openSettings(context: Context)
}
