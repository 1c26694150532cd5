/*
 * Runs one receipt-verification request on a coroutine and turns its outcome into listener
 * callbacks or a retry request. startTask calls the verifier server and reads the result code. On
 * success it checks the response signature, then copies response fields onto the purchase and
 * reports it valid. A definite failure reports it invalid, while KEEP_TRYING or any thrown
 * exception is handed to onRetry as a RetryInfo. The SyncData passed in carries a finished flag
 * that stops late results from being reported, and cancelTask cancels the launched job.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.google.GooglePurchase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ValidateReceiptTask(
    private val server: ReceiptVerifierServer,
    private val serverAddress: String,
    private val enabledServices: Set<String>,
    private val body: ReceiptVerifierBody,
    private val purchase: GooglePurchase,
    private val sync: SyncData,
    private val listener: ReceiptVerifier.ReceiptValidatorListener,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val onRetry: (RetryInfo) -> Unit
) {
    /**
     * Holds the job from startTask so cancelTask can cancel it; it is null until the task is
     * started.
     */
    private var task: Job? = null

    fun startTask() {
        task = CoroutineScope(dispatcher).launch {
            try {
                val storeResult = server.verify(serverAddress, enabledServices, body)
                // If the shared SyncData was marked finished while the request was in flight, the
                // result is dropped without any callback.
                if (sync.finished) return@launch
                when (storeResult.code) {
                    VerifierResultCode.SUCCESS -> {
                        // The flag is set before the signature check, so a signature mismatch
                        // still counts as the final outcome of this sync.
                        sync.finished = true
                        val response = storeResult.response
                        if (response != null) {
                            if (!isSignatureValid(response)) {
                                listener.onInvalidReceipt(
                                    purchase,
                                    PurchaseErrorType.SIGNATURE_INVALID.errorCode,
                                    "Signature did not match."
                                )
                                return@launch
                            }
                            // The response gives seconds and the purchase stores milliseconds, so
                            // 1,500 s becomes 1,500,000 ms; a zero or negative value leaves the
                            // stored expiry unchanged.
                            if (purchase.isSubscription && response.subscriptionExpireTimestampSec > 0) {
                                purchase.subscriptionExpireTime = response.subscriptionExpireTimestampSec * 1000L
                            }
                            purchase.isFreeTrial = response.isFreeTrial
                            purchase.account = response.account
                            purchase.isUpgraded = response.isUpgraded
                            purchase.cancellationDateTime = response.cancellationDateTime
                            purchase.receiptType = ReceiptType.mapType(response.receiptType)
                            listener.onValidReceipt(purchase)
                        }
                    }
                    VerifierResultCode.KEEP_TRYING -> {
                        // SyncData is not marked finished here, so a later attempt can still
                        // report a result; a missing message is replaced by a fixed error key.
                        onRetry(
                            RetryInfo(
                                sync,
                                storeResult.errorMessage ?: "Internal_Error_Failed_To_Validate",
                                purchase,
                                listener
                            )
                        )
                    }
                    VerifierResultCode.FAILURE -> {
                        sync.finished = true
                        // Reports error code 0 and a message built from the order id when the
                        // server supplies neither.
                        listener.onInvalidReceipt(
                            purchase,
                            storeResult.errorCode ?: 0,
                            storeResult.errorMessage
                                ?: "The receipt for ${purchase.orderId} was considered invalid."
                        )
                    }
                }
            } catch (e: Exception) {
                Logger.warn(this, e)
                // Any exception from the call or from handling its result is treated like
                // KEEP_TRYING, with the exception message or a fixed key as the error text.
                onRetry(RetryInfo(sync, e.message ?: "Internal_Error_Failed_To_Validate", purchase, listener))
            }
        }
    }

    fun cancelTask() {
        task?.cancel()
    }

    /**
     * Rebuilds the signed string and checks it against the response signature using the key from
     * SECURITY_KEY. The string is token, sku, signature and timestamp concatenated in that order,
     * with the subscription expiry appended only when it is positive. The server must sign exactly
     * this concatenation. On any exception it passes a RetryInfo to onRetry and returns false.
     */
    private fun isSignatureValid(response: ReceiptVerifierResponse): Boolean {
        return try {
            val key = Security.generatePublicKey(SECURITY_KEY)
            var stringToSign =
                purchase.token + purchase.sku + purchase.signature + response.timestamp
            if (response.subscriptionExpireTimestampSec > 0) {
                stringToSign += response.subscriptionExpireTimestampSec
            }
            Security.verify(key, stringToSign, response.signature)
        } catch (e: Exception) {
            Logger.warn(this, e)
            onRetry(RetryInfo(sync, e.message ?: "Exception_Reading_Signature", purchase, listener))
            false
        }
    }

    /**
     * Bundles what the retry handler needs to run another attempt for the same purchase and
     * SyncData; as an inner class, each instance also references its ValidateReceiptTask.
     */
    inner class RetryInfo(
        val sync: SyncData,
        val errorMessage: String,
        val purchase: GooglePurchase,
        val listener: ReceiptVerifier.ReceiptValidatorListener
    )

    companion object {
        /**
         * Key text passed to Security.generatePublicKey on every signature check.
         */
        private const val SECURITY_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqViqYJBJdZaX4zq0eFzYnYo8RvfdI7tBmk65ova6z8AV5ZLpqDRFj9tPaDc1k8Tetbd+YXPEIAxeG4E3lg/kjkNOyrUVf16bxBlpFJokCE0x7wh/7QENw9OzoMvdeOD0AllKre+oV0yo/BasHQPzzuzkmzXGvPk1t3SOioeWl00N1lfwwJ8vsvaf80OwQJLTkxeZxBBTRogX4fK3e624pYUpboPZhyf4RdWnX1YzLnTmFhxe9EN4Q52KsCLpiMj1UAInoIF51Gp5hE5ht7xxgGoMKvCnjuqKPN98DuUT74R2gtdI88EUuX6Eo1f0vcHgqiMk0UCZmpNlE3Dj+O5RLQIDAQAB"
    }
}
