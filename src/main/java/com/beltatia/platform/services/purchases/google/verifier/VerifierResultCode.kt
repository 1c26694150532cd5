/*
 * Three outcomes of a verification call: accepted, retry later, or rejected.
 */
package com.beltatia.platform.services.purchases.google.verifier

internal enum class VerifierResultCode {
    SUCCESS, KEEP_TRYING, FAILURE
}
