package com.beltatia.platform_unity.services.purchases

/**
 * The JSON sent to Unity's onPurchasesRestoreFinished.
 */
data class RestorePurchasesArgs(val success: Boolean, val purchases: List<RestoredPurchase>)
