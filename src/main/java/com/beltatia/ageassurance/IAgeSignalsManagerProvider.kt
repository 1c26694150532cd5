package com.beltatia.ageassurance

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsManager

/**
 * Abstracts the creation of the underlying [AgeSignalsManager].
 */
interface IAgeSignalsManagerProvider {
  /**
   * Providing the manager through this interface lets a different implementation be substituted.
   */
  fun create(context: Context): AgeSignalsManager
}
