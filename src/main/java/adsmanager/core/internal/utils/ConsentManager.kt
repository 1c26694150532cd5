package adsmanager.core.internal.utils

import android.content.Context
import android.content.SharedPreferences

/** Keeps the player's ad consent; null until the game has set it. */
internal object ConsentManager {
    private const val PREFS = "WildAds_Preferences"
    private const val KEY_CONSENT = "WildAds_UserConsent"
    private var prefs: SharedPreferences? = null

    @Volatile
    var userConsent: Boolean? = null
        @JvmName("userConsentOrNull") get
        private set

    fun initialize(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        if (userConsent == null && p.contains(KEY_CONSENT)) userConsent = p.getBoolean(KEY_CONSENT, false)
    }

    fun getUserConsent(): Boolean = userConsent == true

    /** Stores the consent; true when it changed. */
    fun setUserConsent(consent: Boolean): Boolean {
        if (userConsent == consent) return false
        userConsent = consent
        prefs?.edit()?.putBoolean(KEY_CONSENT, consent)?.apply()
        return true
    }

    fun clear() {
        userConsent = null
        prefs?.edit()?.remove(KEY_CONSENT)?.apply()
    }
}
