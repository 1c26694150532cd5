/*
 * One verification attempt's outcome: the code, plus the answer on success or the error details
 * otherwise.
 */
package com.beltatia.platform.services.purchases.google.verifier

internal data class ReceiptVerifierResult(
    val code: VerifierResultCode,
    val response: ReceiptVerifierResponse? = null,
    val errorMessage: String? = null,
    val errorCode: Int? = null
)
