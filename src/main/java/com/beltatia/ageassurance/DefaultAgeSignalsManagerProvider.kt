package com.beltatia.ageassurance

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory

/** Creates the Play Age Signals manager. */
class DefaultAgeSignalsManagerProvider : IAgeSignalsManagerProvider {
    override fun create(context: Context): AgeSignalsManager = AgeSignalsManagerFactory.create(context)
}
