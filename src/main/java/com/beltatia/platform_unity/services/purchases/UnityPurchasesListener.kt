/*
 * Turns purchase-store callbacks into messages sent to the Unity object TFGBillingManagerBinding,
 * with the callback's name as the event key. Payloads are flattened to strings: SKU lists are
 * joined with "|", purchases become ";"-separated fields, errors become "type;message", and
 * restore results become JSON via Gson. The sender function is injected and defaults to
 * UnityPlayer.UnitySendMessage, so another sender can be supplied.
 */
package com.beltatia.platform_unity.services.purchases

import com.google.gson.Gson
import com.eldatec.libs.core.Logger
import com.unity3d.player.UnityPlayer
import com.beltatia.platform.services.purchases.Purchase
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchasesListener

class UnityPurchasesListener(private val sendUnityEvent: (className: String, eventKey: String, message: String?) -> Unit = UnityPlayer::UnitySendMessage) : PurchasesListener {

    private val targetClass = "TFGBillingManagerBinding"

    override fun onProductsUpdateFinished(skusNotLoaded: List<String>) {
        Logger.log(this, "onProductsUpdateFinished")
        // Example: ["a","b"] becomes "a|b", and an empty list sends an empty string.
        val productsNotUpdated = skusNotLoaded.joinToString("|")
        sendUnityEvent(targetClass, "onProductsUpdateFinished", productsNotUpdated)
    }

    override fun onProductsUpdateFailed(errorReason: String) {
        Logger.log(this, "onProductsUpdateFailed; errorReason %s", errorReason)
        sendUnityEvent(targetClass, "onProductsUpdateFailed", errorReason)
    }

    override fun onPurchasesDisabled(errorReason: String) {
        Logger.log(this, "onPurchasesDisabled; errorReason %s", errorReason)
        sendUnityEvent(targetClass, "onPurchasesDisabled", errorReason)
    }

    override fun onPurchasesRestoreFinished(
        success: Boolean,
        purchases: List<Purchase>
    ) {
        Logger.log(this, "onPurchasesRestoreFinished; success=%b", success)

        val list = mutableListOf<RestoredPurchase>()

        // Only sku, orderId and subsExpirationDate are carried into the restore message;
        // purchaseJson and signature are left out.
        purchases.forEach { purchase ->
            val obj = RestoredPurchase(purchase.sku, purchase.orderId, purchase.subsExpirationDate)
            list.add(obj)
        }

        val restorePurchasesArgs = RestorePurchasesArgs(success, list)
        // Gson serializes the success flag and the restored list together into one string.
        val jsonString = Gson().toJson(restorePurchasesArgs)

        sendUnityEvent(targetClass, "onPurchasesRestoreFinished", jsonString!!)
    }


    override fun onPurchaseSuccess(purchase: Purchase) {
        Logger.log(this, "onPurchaseSuccess")
        sendUnityEvent(targetClass, "onPurchaseSuccess", getPurchaseString(purchase))
    }

    override fun onPaymentOk(purchase: Purchase) {
        Logger.log(this, "OnPaymentOk")
        // The event key starts with a capital "O", unlike the other keys, so the Unity side must
        // match it exactly.
        sendUnityEvent(targetClass, "OnPaymentOk", getPurchaseString(purchase))
    }

    override fun onPurchaseError(result: PurchaseErrorResult) {
        Logger.log(this, "onPurchaseError  " + result.type)
        val errorType = result.type.name
        val errorMessage = result.errorMessage

        // Example: a type named X with message "m" sends "X;m"; if the message is null, the
        // template writes the text null.
        sendUnityEvent(targetClass, "onPurchaseError", "$errorType;$errorMessage")
    }

    /**
     * Joins the fields in the fixed order sku, orderId, subsExpirationDate, purchaseJson,
     * signature, with no escaping; a null field appears as the text null.
     */
    private fun getPurchaseString(purchase: Purchase): String {
        return purchase.sku + ";" +
                purchase.orderId + ";" +
                purchase.subsExpirationDate + ";" +
                purchase.purchaseJson + ";" +
                purchase.signature
    }
}
