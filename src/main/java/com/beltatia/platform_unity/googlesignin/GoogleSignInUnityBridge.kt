package com.beltatia.platform_unity.googlesignin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.beltatia.platform.googlesignin.GoogleSignInService

object GoogleSignInUnityBridge {
    private const val TAG = "GoogleSignInUnityBridge"

    private var googleSignInService: GoogleSignInService? = null
    private var activity: Activity? = null
    private var unityCallback: IGoogleSignInCallback? = null
    private var isInitialized = false

    /**
     * Initialize the Google Sign-In service
     * @param activity The Android activity context
     * @param callback The Unity callback
     * @return true if initialized successfully, false otherwise
     */
    @JvmStatic
    fun initialize(
        activity: Activity,
        callback: IGoogleSignInCallback,
    ): Boolean {
        return try {
            val serverClientId = getServerClientId(activity)
            if (serverClientId == null) {
                Log.e(TAG, "Failed to get server client ID")
                return false
            }

            unityCallback = callback
            this.activity = activity
            googleSignInService = GoogleSignInService(activity, serverClientId)
            isInitialized = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Unity Google Sign-In Bridge", e)
            false
        }
    }

    /**
     * Get the server ID from AndroidManifest meta-data
     * @param context The Android context
     * @return The server ID if found, null otherwise
     */
    private fun getServerClientId(context: Context): String? {
        try {
            // Try to get package name directly from Unity context
            val packageName = context.packageName
            Log.d(TAG, "Getting OAuth client ID for package: $packageName")
            
            // Get application info directly from package manager
            val applicationInfo =
                context.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA,
                )
            
            // Read WEB_CLIENT_ID from manifest configuration
            val webClientId = applicationInfo.metaData?.getString("com.beltatia.platform.googlesignin.unity.WEB_CLIENT_ID")
            
            if (webClientId != null && webClientId.isNotEmpty()) {
                Log.d(TAG, "Using WEB_CLIENT_ID from Unity manifest: $webClientId")
                return webClientId
            } else {
                Log.e(TAG, "No valid OAuth client ID found in Unity manifest")
                Log.e(TAG, "Sign in with Google will not work until com.beltatia.platform.googlesignin.unity.WEB_CLIENT_ID is set in the Unity manifest.")
                return null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading OAuth client ID from Unity configuration", e)
            Log.e(TAG, "Exception type: ${e.javaClass.simpleName}")
            Log.e(TAG, "Exception message: ${e.message}")
            return null
        }
    }

    /**
     * Start the sign-in process
     * @return true if sign-in started successfully, false otherwise
     */
    @JvmStatic
    fun signIn(): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Unity Google Sign-In Bridge not initialized")
            return false
        }

        val service = googleSignInService
        if (service == null) {
            Log.e(TAG, "Google Sign-In service not available")
            return false
        }

        val currentActivity = activity
        if (currentActivity == null) {
            Log.e(TAG, "Activity not available for credential request")
            unityCallback?.OnSignInFailure("Activity not available")
            return false
        }

        try {
            service.signIn(
                activity = currentActivity,
                onSuccess = { googleId: String, idToken: String?, displayName: String? ->
                    unityCallback?.OnSignInSuccess(googleId, idToken, displayName)
                },
                onFailure = { errorMessage: String ->
                    unityCallback?.OnSignInFailure(errorMessage)
                },
            )
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start Google Sign-In", e)
            unityCallback?.OnSignInFailure("Failed to start Google Sign-In: ${e.message}")
            return false
        }
    }

    /**
     * Sign out from Google account
     * @return true if sign-out started successfully, false otherwise
     */
    @JvmStatic
    fun signOut(): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Unity Google Sign-In Bridge not initialized")
            return false
        }

        val callback = unityCallback
        if (callback == null) {
            Log.e(TAG, "Unity callback not available")
            return false
        }

        val service = googleSignInService
        if (service == null) {
            Log.e(TAG, "Google Sign-In service not available")
            return false
        }

        service.signOut(
            onSuccess = {
                callback.OnSignOutSuccess()
            },
            onFailure = { errorMessage ->
                callback.OnSignOutFailure(errorMessage)
            }
        )

        return true
    }

    /**
     * Check if user is currently signed in
     * @return true if signed in, false otherwise
     */
    @JvmStatic
    fun isSignedIn(): Boolean = googleSignInService?.isSignedIn() ?: false

    /**
     * Get the Google ID
     * @return Google ID if signed in, null otherwise
     */
    @JvmStatic
    fun getGoogleId(): String? = googleSignInService?.getGoogleId()

    /**
     * Get the ID token
     * @return ID token if signed in, null otherwise
     */
    @JvmStatic
    fun getIdToken(): String? = googleSignInService?.getIdToken()

    /**
     * Check if Google Sign-In is available
     * @return true if available, false otherwise
     */
    @JvmStatic
    fun isAvailable(): Boolean = isInitialized && googleSignInService?.isAvailable() == true
}
