/*
 * Builds a Retrofit client for the given address on every call and posts the body. The enabled
 * services are joined with commas into one query value, and the platform headers are added. Any
 * exception, such as an unusable address or a network failure, becomes KEEP_TRYING instead of
 * propagating.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.core.Logger
import com.beltatia.platform.core.PlatformNetworking
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Asks the receipt verifier about one receipt: 2xx is an answer, 5xx or no answer is worth trying
 * again, any other code rejects the receipt.
 */
class ReceiptVerifierServer {

    internal suspend fun verify(serverAddress: String, enabledServices: Set<String>, body: ReceiptVerifierBody): ReceiptVerifierResult {
        return try {
            val service = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(serverAddress)
                .build()
                .create(ReceiptVerifierService::class.java)
            val response = service.verify(enabledServices.joinToString(","), PlatformNetworking.platformHeaders, body)
            Logger.log(this, "Receipt verify: code=%d", response.code())
            val answer = response.body()
            // For FAILURE, the message is the error body's "Err" field, which is empty when
            // absent. If reading or parsing the body throws, the exception's message is used
            // instead.
            when {
                response.code() in 200..299 && answer != null -> ReceiptVerifierResult(VerifierResultCode.SUCCESS, answer)
                // A 2xx with no body lands here too, so for example a 204 is retried just like a
                // 503.
                response.code() in 200..299 || response.code() >= 500 ->
                    ReceiptVerifierResult(VerifierResultCode.KEEP_TRYING, errorMessage = "Receipt verifier answered ${response.code()}", errorCode = response.code())
                else -> ReceiptVerifierResult(
                    VerifierResultCode.FAILURE,
                    errorMessage = runCatching { JSONObject(response.errorBody()?.string() ?: "{}").optString("Err") }.getOrElse { it.message },
                    errorCode = response.code()
                )
            }
        } catch (e: Exception) {
            Logger.warn(this, "Receipt verify failed: ${e.message}")
            // No errorCode is set, because no HTTP status was received.
            ReceiptVerifierResult(VerifierResultCode.KEEP_TRYING, errorMessage = e.message)
        }
    }
}
