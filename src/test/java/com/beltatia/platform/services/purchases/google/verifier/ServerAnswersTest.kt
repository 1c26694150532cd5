/*
 * Checks how purchase verification answers: an RSA signature check, a consumer server's rejection
 * and the receipt verifier's mapping of server answers and failures to result codes. The signature
 * test makes a fresh key pair and signs with SHA1withRSA. It then gives Security the Base64 public
 * key and checks that only the exact signed bytes verify. Each server test calls
 * PurchasesTestSupport.start() before it sends a request. Rejections that a server answers come
 * back as FAILURE with the server's message or status, while a connection that nobody answers
 * comes back as KEEP_TRYING.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.util.Base64
import com.beltatia.platform.services.purchases.google.TestBillingClient.Companion.purchase
import com.beltatia.platform.services.purchases.google.PurchaseMapper
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumerResultCode
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumerServer
import com.beltatia.platform.services.purchases.PurchasesTestSupport
import kotlinx.coroutines.runBlocking
import stubserver.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class ServerAnswersTest {

    @Test
    fun onlyASignatureOfTheSignedFactsWithTheKeysPartnerPasses() {
        // A new 2048-bit pair on each run, so the test depends on no stored key.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // Any fixed text works here; what matters is that the bytes signed are the bytes later
        // verified.
        val signed = "token-1gold_packreceipt-signature1700000000"
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(signed.toByteArray())
            // NO_WRAP keeps the Base64 signature on one line, with no line breaks for the verifier
            // to handle.
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        // The public key's encoded form is passed as Base64 text, which is the form
        // generatePublicKey takes.
        val key = Security.generatePublicKey(Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
        assertTrue(Security.verify(key, signed, signature))
        // One extra character changes the signed bytes, so the same signature must no longer
        // match.
        assertFalse(Security.verify(key, signed + "0", signature))
        assertFalse(Security.verify(key, signed, ""))
    }

    @Test
    fun consumerServerRejectionIsFinal() = runBlocking {
        PurchasesTestSupport.start()
        // The token is blanked after mapping, which gives the server something it must refuse; the
        // !! asserts that mapping this purchase gives a non-null result.
        val receipt = PurchaseMapper.mapToDomain(purchase("gold_pack", "GPA.7"), "USD", "inapp", null)!!.copy(token = "")
        val result = PurchaseConsumerServer().consumePurchase(receipt)
        assertEquals(PurchaseConsumerResultCode.FAILURE, result.code)
        // The server's message and its HTTP status of 400 reach the result unchanged, under
        // FAILURE rather than a code that asks for a retry.
        assertEquals("purchaseToken is required", result.errorMessage)
        assertEquals(400, result.errorCode)
    }

    @Test
    fun verifierRejectionIsFinalAndNoAnswerIsTriedAgain() = runBlocking {
        PurchasesTestSupport.start()
        // The eighth argument, purchaseToken, is empty; that is why the server at the base URL
        // rejects this body.
        val body = ReceiptVerifierBody("device-1", "model", null, null, "com.cyrator.battletanksbeta", "gold_pack", "GPA.8", "",
            "inapp", "{}", "receipt-signature", null)
        val rejected = ReceiptVerifierServer().verify(StandInServer.baseUrl() + "/", setOf("tanks"), body)
        assertEquals(VerifierResultCode.FAILURE, rejected.code)
        assertEquals("purchaseToken and sku are required", rejected.errorMessage)
        // A path the server does not serve gives a 404 that is not JSON; it still ends as FAILURE,
        // with the status in errorCode.
        val notJson = ReceiptVerifierServer().verify(StandInServer.baseUrl() + "/nowhere/", setOf("tanks"), body)
        assertEquals(VerifierResultCode.FAILURE to 404, notJson.code to notJson.errorCode)
        // Nothing listens on port 1 of the loopback address, so no answer arrives; the token is
        // filled in so that the connection is the only thing that fails.
        val unanswered = ReceiptVerifierServer().verify("http://127.0.0.1:1/", setOf("tanks"), body.copy(purchaseToken = "token"))
        assertEquals(VerifierResultCode.KEEP_TRYING, unanswered.code)
    }
}
