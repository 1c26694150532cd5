package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.toDomain

class VerifierEventsSender(private val purchasesAnalytics: PurchasesAnalytics) {

    /**
     * isFreeTrial reaches analytics only on the restore path; ordinary validations report just the
     * purchase and its retry count.
     */
    fun sendSuccessEvents(purchase: GooglePurchase, isRestore: Boolean, isFreeTrial: Boolean) {
        if (isRestore) {
            purchasesAnalytics.onRestoreReceiptValidated(
                purchase.toDomain(),
                purchase.validationRetryCount,
                isFreeTrial
            )
            purchasesAnalytics.onRestoreSucceeded(
                purchase.toDomain(),
                purchase.validationRetryCount,
                isFreeTrial
            )
        } else {
            purchasesAnalytics.onReceiptValidated(
                purchase.toDomain(),
                purchase.validationRetryCount
            )
        }
    }

    /**
     * Unlike sendFailedEvent, this forwards the caller's own error code and message unchanged.
     */
    fun sendDeniedEvent(
        purchase: GooglePurchase,
        isRestore: Boolean,
        isFreeTrial: Boolean,
        errorCode: Int,
        errorMessage: String
    ) {
        if (isRestore) {
            purchasesAnalytics.onRestoreReceiptNotValidated(
                purchase.toDomain(),
                purchase.validationRetryCount,
                isFreeTrial,
                errorCode,
                errorMessage
            )
            // The overall restore failure event carries only the code and message, not the
            // purchase.
            purchasesAnalytics.onRestoreFailed(errorCode, errorMessage)
        } else {
            purchasesAnalytics.onReceiptNotValidated(
                purchase.toDomain(),
                purchase.validationRetryCount,
                errorCode,
                errorMessage
            )
        }
    }

    fun sendFailedEvent(
        purchase: GooglePurchase,
        isRestore: Boolean,
        isFreeTrial: Boolean,
        exception: Exception
    ) {
        // Exceptions are always reported under the VERIFICATION_FAILED code, with Unknown as the
        // message when the exception has none.
        val errorMessage = exception.message ?: "Unknown"
        if (isRestore) {
            purchasesAnalytics.onRestoreFailedToValidate(
                purchase.toDomain(),
                purchase.validationRetryCount,
                isFreeTrial,
                PurchaseErrorType.VERIFICATION_FAILED.errorCode,
                errorMessage
            )
            purchasesAnalytics.onRestoreFailed(
                PurchaseErrorType.VERIFICATION_FAILED.errorCode,
                errorMessage
            )
        } else {
            purchasesAnalytics.onFailedToValidate(
                purchase.toDomain(),
                purchase.validationRetryCount,
                PurchaseErrorType.VERIFICATION_FAILED.errorCode,
                errorMessage
            )
        }
    }
}
