/*
 * Signs a user in with Google through the Android Credential Manager and keeps the resulting ID
 * token credential in memory. Construction stores either the injected manager or a newly created
 * one, or null if creation throws. signIn runs on a main-thread coroutine: it builds a Google ID
 * option with a fresh nonce, fetches the credential on the IO dispatcher, and reports the outcome
 * only through its callbacks. A parsed credential sets currentUser and isSignedIn, which the
 * getters read and signOut clears.
 */
package com.beltatia.platform.googlesignin

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * serverClientId goes straight into the Google ID option, and a non-null credentialManager
 * argument is used instead of creating one.
 */
class GoogleSignInService(
    private val context: Context,
    private val serverClientId: String,
    credentialManager: CredentialManager? = null
) {

    private val TAG = "GoogleSignInService"
    private var currentUser: GoogleIdTokenCredential? = null
    private var isSignedIn = false
    /**
     * Nullable because a failed creation is stored as null, and signIn checks for that before
     * making any request.
     */
    private val credentialManager: CredentialManager?
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    init {
        // An injected manager takes precedence, and createCredentialManager is only called when
        // none was passed.
        this.credentialManager = credentialManager ?: createCredentialManager()
        Log.d(TAG, "Google Sign-In Service initialized")
    }

    /**
     * Catches every exception and returns null, so the constructor does not throw; the failure
     * reaches callers later as an onFailure from signIn.
     */
    private fun createCredentialManager(): CredentialManager? {
        return try {
            Log.d(TAG, "Creating CredentialManager...")
            val manager = CredentialManager.create(context)
            Log.d(TAG, "✅ CredentialManager created successfully")
            manager
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to create CredentialManager", e)
            Log.e(TAG, "Exception type: ${e.javaClass.simpleName}")
            Log.e(TAG, "Exception message: ${e.message}")
            null
        }
    }

    fun signIn(
        activity: Activity,
        onSuccess: (googleId: String, idToken: String, displayName: String?) -> Unit,
        onFailure: (error: String) -> Unit
    ) {
        // signIn returns immediately, and the state writes and both callbacks run later on the
        // main dispatcher.
        coroutineScope.launch {
            try {
                Log.d(TAG, "Starting Google Sign-In with Credential Manager")
                Log.d(TAG, "Using server client ID: $serverClientId")

                // Google ID Option
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(serverClientId)
                    .setAutoSelectEnabled(true)
                    .setNonce(generateNonce())
                    .build()

                // Abort if the credential manager could not be created
                val manager = credentialManager ?: run {
                    // If the manager is null, the nonce and option built above are discarded and
                    // no request is made.
                    Log.e(TAG, "❌ CredentialManager is null, cannot proceed with sign-in")
                    onFailure("CredentialManager initialization failed")
                    // Leaves only this coroutine, after onFailure has been called exactly once.
                    return@launch
                }

                // Create credential request
                val request: GetCredentialRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()

                // Launch Credential Manager UI
                val result = withContext(Dispatchers.IO) {
                    // getCredential suspends while its UI is shown, and the result is handed back
                    // to the main dispatcher.
                    manager.getCredential(activity, request)
                }

                val credential = result.credential

                when (credential) {
                    is CustomCredential -> {
                        // Only custom credentials of the Google ID token type are parsed.
                        // createFrom can throw GoogleIdTokenParsingException, which the catch
                        // below reports.
                        if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                            val googleIdTokenCredential = GoogleIdTokenCredential
                                .createFrom(credential.data)

                            // Stored before onSuccess, so the callback can already read
                            // isSignedIn, getGoogleId and getIdToken.
                            currentUser = googleIdTokenCredential
                            isSignedIn = true

                            Log.d(TAG, "Google Sign-In successful")
                            onSuccess(googleIdTokenCredential.id, googleIdTokenCredential.idToken, googleIdTokenCredential.displayName)
                        } else {
                            // Catch any unrecognized custom credential type here.
                            Log.e(TAG, "Unexpected type of credential: ${credential.type}")
                            onFailure("Unexpected credential type received")
                        }
                    }
                    else -> {
                        // Catch any unrecognized credential type here.
                        Log.e(TAG, "Unexpected credential type: ${credential.javaClass.simpleName}")
                        onFailure("Unexpected credential type received")
                    }
                }

            } catch (e: NoCredentialException) {
                // These two subclasses of GetCredentialException are caught ahead of the general
                // handler; in the reverse order the general catch would take them and these
                // branches would never run.
                Log.d(TAG, "No credentials available. This can also be caused by a faulty internet connection.")
                Log.d(TAG, "Exception details: ${e.message}")
                onFailure("No credentials available: ${e.message}")
            } catch (e: GetCredentialCancellationException) {
                Log.d(TAG, "Sign in with Google was cancelled — by the user, or a possible OAuth client configuration issue.", e)
                onFailure("Sign in with Google was cancelled by the user.")
            } catch (e: GetCredentialException) {
                Log.e(TAG, "Failed to get credentials", e)
                Log.e(TAG, "Exception type: ${e.javaClass.simpleName}")
                onFailure("Failed to get credentials: ${e.message}")
            } catch (e: GoogleIdTokenParsingException) {
                Log.e(TAG, "Failed to parse Google ID token", e)
                onFailure("Failed to parse Google ID token: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error during sign-in", e)
                onFailure("Unexpected error: ${e.message}")
            }
        }
    }

    fun signOut(
        onSuccess: () -> Unit,
        onFailure: (error: String) -> Unit
    ) {
        // Only the in-memory user is cleared here, and the credential manager is not called.
        try {
            Log.d(TAG, "Signing out user")
            Log.d(TAG, "Note: Credential Manager doesn't require explicit sign-out, the credentials are managed by the system")
            // Clear the current user
            currentUser = null
            isSignedIn = false
            Log.d(TAG, "Sign-out successful")
            onSuccess()
        } catch (e: Exception) {
            Log.e(TAG, "Error during sign-out", e)
            onFailure("Sign-out failed: ${e.message}")
        }
    }

    fun isSignedIn(): Boolean {
        // Both fields must agree; signIn sets them together and signOut clears them together.
        return isSignedIn && currentUser != null
    }

    /**
     * Returns null before a successful sign-in and after signOut.
     */
    fun getGoogleId(): String? {
        return currentUser?.id
    }

    /**
     * Returns the token from the last successful sign-in, or null before a sign-in and after
     * signOut.
     */
    fun getIdToken(): String? {
        return currentUser?.idToken
    }

    fun isAvailable(): Boolean {
        return true
    }
    
    private fun generateNonce(): String {
        // Generate a random nonce for security
        return Base64.encodeToString(SecureRandom().run {
            // The 32 random bytes encode to 43 characters: 256 bits divided by 6 bits per
            // character is about 42.7, rounded up, with no trailing '=' because of NO_PADDING.
            val bytes = ByteArray(32)
            nextBytes(bytes)
            bytes
        }, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
    
}
