package com.beltatia.platform_unity.ageassurance

/** Unity's receiver of the age signals answer (an AndroidJavaProxy). */
interface IAgeAssuranceCallback {
    fun OnRequestAgeSignalsSuccess(ageLower: Int, ageUpper: Int, verificationStatus: Int)

    fun OnRequestAgeSignalsFailure(errorCode: Int, errorMessage: String)
}
