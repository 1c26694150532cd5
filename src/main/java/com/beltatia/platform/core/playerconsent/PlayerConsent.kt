/*
 * Reads a consent value saved under a fixed key in a private shared-preferences store. Building an
 * instance opens that store and publishes the instance through the companion's instance property.
 * ConsentStatus lists the four consent states with their integer codes.
 */
package com.beltatia.platform.core.playerconsent

import android.content.Context
import android.content.SharedPreferences

class PlayerConsent(private val context: Context) {
    companion object {
        @JvmStatic
        var instance: PlayerConsent? = null
            /**
             * Only the init block assigns this, so each new PlayerConsent replaces the previous
             * one.
             */
            private set

        private const val SHARED_PREFERENCES_TAG = "TFGGdprHelper"
        private const val SHARED_PREFERENCES_PLAYER_CONSENT_KEY = "TFG_GDPR_CONSENT_VALUE"
    }

    enum class ConsentStatus(val value: Int) {
        Unknown(0),
        NotApplicable(1),
        Granted(2),
        NotGranted(3);

        companion object {
            // Looks up a status by its ordinal position
            fun valueOf(index: Int): ConsentStatus {
                // An index outside 0..3 throws ArrayIndexOutOfBoundsException.
                return values()[index]
            }
        }
    }

    private val sharedPreferences: SharedPreferences

    init {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE)
        instance = this
    }

    fun getLegacyConsent(): Int {
        // If no value is stored, this returns Unknown's ordinal, which is 0.
        return sharedPreferences.getInt(SHARED_PREFERENCES_PLAYER_CONSENT_KEY, ConsentStatus.Unknown.ordinal)
    }
}
