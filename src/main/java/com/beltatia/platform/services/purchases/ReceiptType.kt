/*
 * Maps an integer to a receipt type: only 0 gives SANDBOX, while null, 1 or any other value gives
 * PRODUCTION.
 */
package com.beltatia.platform.services.purchases

enum class ReceiptType {
    PRODUCTION, SANDBOX;

    companion object {
        fun mapType(value: Int?) = when {
            value == null || value != 0 -> PRODUCTION
            else -> SANDBOX
        }
    }
}
