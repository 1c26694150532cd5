/*
 * Sends one consume request for a purchase and maps the outcome to a PurchaseConsumerResult that
 * the caller uses to decide whether to retry. It needs both player and tenant ids in the platform
 * headers, builds the body from the tenant id, SKU and token, and turns the HTTP status into
 * SUCCESS, FAILURE or KEEP_TRYING, taking an error message from the JSON error body where one is
 * read. Any exception becomes KEEP_TRYING.
 */
package com.beltatia.platform.services.purchases.google.consumer

import com.eldatec.libs.core.Logger
import com.beltatia.platform.core.PlatformNetworking
import com.beltatia.platform.services.purchases.google.GooglePurchase
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

class PurchaseConsumerServer(
    private val purchaseConsumerService: PurchaseConsumerService = ServiceFactory.purchaseConsumerService
) {

    suspend fun consumePurchase(purchase: GooglePurchase): PurchaseConsumerResult {
        return try {
            val platformHeaders = PlatformNetworking.platformHeaders
            // Without both headers no request is sent; the result is KEEP_TRYING carrying HTTP
            // 400, so the caller schedules a retry.
            return if (platformHeaders.containsKey("Wildlife-Platform-Player-Id") &&
                platformHeaders.containsKey("Wildlife-Platform-Tenant-Id")) {
                val requestBody = PurchaseConsumerRequestBody(
                    platformHeaders["Wildlife-Platform-Tenant-Id"] ?: "",
                    purchase.sku,
                    purchase.token
                )
                val response = purchaseConsumerService.consumePurchase(
                    headers = HashMap(),
                    platformHeaders = PlatformNetworking.platformHeaders,
                    consumePurchaseRequest = requestBody)
                Logger.log(this, "Purchase consume: code=%d, response=%s", response.code(), response.body().toString())
                // For example, 204 gives SUCCESS, 503 gives KEEP_TRYING with code 503, 429 gives
                // FAILURE with a fixed message and 404 gives FAILURE with the parsed message; 5xx
                // is checked first, so only server errors are retried.
                if (response.code() in 200..299) {
                    PurchaseConsumerResult(PurchaseConsumerResultCode.SUCCESS)
                } else if (response.code() >= 500) {
                    val errorBodyString = response.errorBody()?.string()
                    val errorMessage = getErrorMessage(errorBodyString)
                    Logger.warn(this, errorMessage)
                    PurchaseConsumerResult(PurchaseConsumerResultCode.KEEP_TRYING, errorMessage, response.code())
                } else if (response.code() == 429) {
                    Logger.warn(this, "Rate limit exceeded")
                    PurchaseConsumerResult(
                        PurchaseConsumerResultCode.FAILURE,
                        "Rate limit exceeded",
                        response.code()
                    )
                } else {
                    val errorBodyString = response.errorBody()?.string()
                    val errorMessage = getErrorMessage(errorBodyString)
                    Logger.warn(this, errorMessage)
                    PurchaseConsumerResult(PurchaseConsumerResultCode.FAILURE, errorMessage, response.code())
                }
            } else {
                Logger.warn(this, "Platform Headers were not found")
                PurchaseConsumerResult(
                    PurchaseConsumerResultCode.KEEP_TRYING,
                    "Platform Headers were not found",
                    HttpURLConnection.HTTP_BAD_REQUEST
                )
            }
        } catch (e: Exception) {
            // Exceptions count as transient: KEEP_TRYING with no error code, which the caller
            // reports as 0.
            val msg = "Unexpected exception: ${e.message}"
            Logger.warn(this, msg)
            PurchaseConsumerResult(PurchaseConsumerResultCode.KEEP_TRYING, msg)
        }
    }

    /**
     * Returns the Err field of a JSON error body; a null body parses as an empty object and a
     * missing field gives an empty string, while a non-JSON body yields the exception text
     * instead.
     */
    private fun getErrorMessage(errorBodyString: String?): String {
        return try {
            val jsonObject = JSONObject(errorBodyString ?: "{}")
            jsonObject.optString("Err")
        } catch (e: JSONException) {
            Logger.warn(this, e.message)
            "Unexpected exception: ${e.message}"
        }
    }
}
