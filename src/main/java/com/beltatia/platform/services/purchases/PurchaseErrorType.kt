package com.beltatia.platform.services.purchases

/**
 * The names go to Unity as they are.
 */
enum class PurchaseErrorType(val errorCode: Int) {
    FAILED(1),
    PRODUCT_NOT_LOADED(2),
    PURCHASE_PENDING(3),
    USER_CANCELED(4),
    SKU_INVALID(5),
    RECEIPT_INVALID(6),
    RECEIPT_FAILED_TO_VALIDATE(7),
    SIGNATURE_INVALID(8),
    ALREADY_CONSUMING(9),
    VERIFICATION_FAILED(10)
}
