package com.beltatia.platform_unity.ageassurance

import android.content.Context
import android.util.Log
import com.beltatia.ageassurance.AgeAssuranceManager
import com.beltatia.ageassurance.AgeSignalsError
import com.beltatia.ageassurance.AgeVerificationStatus
import com.beltatia.ageassurance.IAgeAssuranceManager
import com.beltatia.ageassurance.PlatformEnvironment

/**
 * Unity bridge for Age Assurance service
 */
object AgeAssuranceUnityBridge {
    private const val TAG = "AgeAssuranceUnityBridge"
    
    private var ageAssuranceManager: IAgeAssuranceManager? = null
    private var isInitialized = false

    /**
     * Initialize the age assurance service
     * @param playerId The player ID from your game
     * @param environment The platform environment value
     * @return true if initialized successfully, false otherwise
     */
    @JvmStatic
    fun initialize(
        playerId: String,
        environment: String,
    ): Boolean =
        try {
            ageAssuranceManager =
                AgeAssuranceManager(
                    playerId = playerId,
                    environment = PlatformEnvironment.fromValue(environment),
                    analytics = PlatformAnalyticsAdapter(),
                )
            isInitialized = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Age Assurance Unity Bridge", e)
            false
        }

    /**
     * Check if age assurance is available
     * @return true if available, false otherwise
     */
    @JvmStatic
    fun isAgeVerificationAvailable(): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized")
            return false
        }
        return true
    }

    /**
     * Get age lower
     * @return age range lower limit.
     */
    @JvmStatic
    fun getAgeLower(): Int {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized")
            return -1
        }

        val manager = ageAssuranceManager
        if (manager == null) {
            Log.e(TAG, "Age Assurance manager not available")
            return -1
        }
        return manager.ageLower ?: -1
    }

    /**
     * Get the age upper limit
     * @return age range upper limit.
     */
    @JvmStatic
    fun getAgeUpper(): Int {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized")
            return -1
        }

        val manager = ageAssuranceManager
        if (manager == null) {
            Log.e(TAG, "Age Assurance manager not available")
            return -1
        }
        return manager.ageUpper ?: -1
    }

    /**
     * Get verification status
     * @return verification status code.
     */
    @JvmStatic
    fun getVerificationStatus(): Int {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized")
            return -1
        }

        val manager = ageAssuranceManager
        if (manager == null) {
            Log.e(TAG, "Age Assurance manager not available")
            return -1
        }
        return manager.verificationStatus?.value ?: -1
    }

    /**
     * Get resolution status
     * @return resolution status code.
     */
    @JvmStatic
    fun getResolutionStatus(): Int {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized")
            return -1
        }

        val manager = ageAssuranceManager
        if (manager == null) {
            Log.e(TAG, "Age Assurance manager not available")
            return -1
        }
        return manager.resolutionStatus.value
    }

    /**
     * Request age signals
     * @param context android context needed to call the underlying API.
     * @param callback Callback to be notified of the result
     */
    @JvmStatic
    fun requestAgeSignals(
        context: Context,
        callback: IAgeAssuranceCallback?,
    ) {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized")
            callback?.OnRequestAgeSignalsFailure(-1, "unity bridge not initialized")
            return
        }

        ageAssuranceManager?.let { manager ->
            try {
                manager.requestAgeSignals(
                    context,
                onSuccess = { lower: Int?, upper: Int?, status: AgeVerificationStatus ->
                    callback?.OnRequestAgeSignalsSuccess(
                        lower ?: -1,
                        upper ?: -1,
                        status.value,
                    )
                },
                onFailure = { error: AgeSignalsError, isRetryable: Boolean ->
                    callback?.OnRequestAgeSignalsFailure(error.code, error.description)
                }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed to request age signals", e)
                callback?.OnRequestAgeSignalsFailure(-1, "Failed to request age signals: ${e.message}")
            }
        } ?: run {
            Log.e(TAG, "Age Assurance manager not available")
            callback?.OnRequestAgeSignalsFailure(-1, "manager not available")
        }
    }

    /**
     * Check if account is a child account
     * @return true if a child account, false otherwise
     */
    @JvmStatic
    fun isChild(): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized")
            return false
        }

        val manager = ageAssuranceManager
        if (manager == null) {
            Log.e(TAG, "Age Assurance manager not available")
            return false
        }
        return manager.isChild
    }

    /**
     * Set player Id
     * @param playerId
     */
    @JvmStatic
    fun setPlayerId(playerId: String) {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized")
            return;
        }

        val manager = ageAssuranceManager
        if (manager == null) {
            Log.e(TAG, "Age Assurance manager not available")
            return
        }
        manager.setPlayerId(playerId)
    }

    /**
     * Opens age signals settings page
     * @param context
     */
    @JvmStatic
    fun openSettings(context: Context) {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized")
            return;
        }
        val manager = ageAssuranceManager
        if (manager == null) {
            Log.e(TAG, "Age Assurance manager not available")
            return
        }
        manager.openSettings(context)
    }
}
