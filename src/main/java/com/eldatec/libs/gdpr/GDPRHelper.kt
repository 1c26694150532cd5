package com.eldatec.libs.gdpr

import android.content.Context
import com.beltatia.platform.core.playerconsent.PlayerConsent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The player's GDPR consent, kept where [PlayerConsent] reads it (its statuses, in its order).
 */
class GDPRHelper private constructor() {
    enum class ConsentStatus {
        Unknown,
        NotApplicable,
        Granted,
        NotGranted,
    }

    private val listeners = CopyOnWriteArrayList<OnShouldAskForConsentListener>()

    fun addListener(listener: OnShouldAskForConsentListener) {
        listeners.add(listener)
    }

    /** Unknown until a consent is stored and PlayerConsent has been created. */
    fun getCurrentConsent(): ConsentStatus =
        ConsentStatus.values()[PlayerConsent.instance?.getLegacyConsent() ?: ConsentStatus.Unknown.ordinal]

    /** Stores the player's answer and tells the listeners; consent should be asked while it is Unknown. */
    fun setCurrentConsent(context: Context, status: ConsentStatus) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(CONSENT_KEY, status.ordinal).apply()
        if (PlayerConsent.instance == null) PlayerConsent(context.applicationContext ?: context)
        for (listener in listeners) {
            listener.gdprConsentStatusUpdated(status)
            listener.shouldAskForConsentUpdated(status == ConsentStatus.Unknown)
        }
    }

    companion object {
        private const val PREFERENCES = "TFGGdprHelper"
        private const val CONSENT_KEY = "TFG_GDPR_CONSENT_VALUE"
        private val instance = GDPRHelper()

        @JvmStatic
        fun getInstance(): GDPRHelper = instance
    }
}
