package com.beltatia.platform_unity.googlesignin

/** Unity's receiver of the sign-in answers (an AndroidJavaProxy). */
interface IGoogleSignInCallback {
    fun OnSignInSuccess(googleId: String, idToken: String?, displayName: String?)

    fun OnSignInFailure(errorMessage: String)

    fun OnSignOutSuccess()

    fun OnSignOutFailure(errorMessage: String)
}
