/*
 * Drives the Google Play purchases path through UnityPurchasesWrapper with a TestBillingClient
 * that PurchasesManagerFactory gets from its testBillingClient hook. The tests check what reaches
 * Unity, the analytics events, the stored preferences and the requests StandInServer recorded.
 * Each test assigns setup before initGoogle so the client made during init already has its
 * catalogue and codes, and uses client afterwards to push purchase updates or change codes. held
 * and verified reach into the verified-receipt records; the last test wires the acknowledge and
 * verify classes by hand, without init.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.beltatia.platform.core.telemetry.IAndroidTelemetryObserver
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.services.purchases.PurchasesManagerFactory
import com.beltatia.platform.services.purchases.PurchasesTestSupport
import com.beltatia.platform.services.purchases.PurchasesTestSupport.awaitUnity
import com.beltatia.platform.services.purchases.PurchasesTestSupport.events
import com.beltatia.platform.services.purchases.PurchasesTestSupport.requestsTo
import com.beltatia.platform.services.purchases.google.TestBillingClient.Companion.inApp
import com.beltatia.platform.services.purchases.google.TestBillingClient.Companion.purchase
import com.beltatia.platform.services.purchases.google.TestBillingClient.Companion.result
import com.beltatia.platform.services.purchases.google.TestBillingClient.Companion.subscription
import com.beltatia.platform_unity.services.purchases.UnityPurchasesListener
import com.beltatia.platform_unity.services.purchases.UnityPurchasesWrapper
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.purchases.LocalPayloadManager
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.verifier.AcknowledgementListener
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry
import com.eldatec.libs.billing.BillingManager
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class GooglePurchasesTest {
    private lateinit var activity: Activity
    private lateinit var client: TestBillingClient
    /**
     * Applied to every client the hook builds; it must be assigned before initGoogle to affect the
     * client created during init.
     */
    private var setup: TestBillingClient.() -> Unit = {}

    @Before
    fun setUp() {
        activity = PurchasesTestSupport.start()
        // The builder receives the purchases listener, configures the client with setup and keeps
        // it in client, so tests can drive client.listener and change codes after init.
        PurchasesManagerFactory.testBillingClient = { listener -> TestBillingClient(listener).apply(setup).also { client = it } }
    }

    @After
    fun tearDown() {
        // The hook is static, so clearing it stops this test's builder from reaching the next
        // test.
        PurchasesManagerFactory.testBillingClient = null
    }

    /**
     * The tanks service shows up as ?services=tanks on the verify request, and the payload entry
     * maps to gold-100, which is sent in the verify body.
     */
    private fun initGoogle(products: Array<String> = arrayOf("gold_pack", "vip_month"), consumables: Array<String> = arrayOf("gold_pack")) =
        UnityPurchasesWrapper.initWithGoogle(activity, products, consumables, arrayOf("tanks"),
            mapOf("__wildlife_platform_productid" to "gold-100"), false, "device-1")

    /**
     * crate is left out on purpose so tests that ask for it get it reported as not fetched.
     */
    private fun catalogue(): TestBillingClient.() -> Unit = {
        catalogue += inApp("gold_pack", "Gold pack", "$0.99", 990_000)
        catalogue += subscription("vip_month", "VIP", "$4.99", 4_990_000)
    }

    private fun prefs(name: String) = activity.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** What the test holds as already verified (the store's own record of verified receipts). */
    private fun held(sku: String): Boolean {
        // getDeclaredField looks only at the runtime class's own fields, so store and
        // purchasedProductsManager must be declared on those exact classes.
        val field = { owner: Any, name: String -> owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) }
        // Needs a live wrapper instance, so it is only usable after initGoogle.
        val store = field(UnityPurchasesWrapper.instance!!, "store")
        return (field(store, "purchasedProductsManager") as PurchasedProductsManager).getPurchase(sku) != null
    }

    private fun verified(vararg receipts: com.android.billingclient.api.Purchase) {
        // Each receipt is mapped as a USD in-app purchase; a receipt the mapper rejects fails here
        // through !!.
        val purchases = receipts.map { PurchaseMapper.mapToDomain(it, "USD", ProductType.INAPP, null)!! }
        // commit writes synchronously, so the list is stored before init reads it, replacing any
        // earlier list.
        prefs("gbrvpp").edit().putString("VERIFIED_PURCHASES", Gson().toJson(purchases)).commit()
    }

    @Test
    fun initLoadsProductsStoreFactsAndTelemetryAndASecondInitUpdates() {
        val histograms = CopyOnWriteArrayList<String>()
        // Instrument handles are the plain names, so histograms collects the histogram names that
        // were observed.
        Telemetry.setObserver(object : IAndroidTelemetryObserver {
            override fun createCounter(name: String, description: String, unit: String, tags: String) = name
            override fun addCounter(instrument: String, value: Int, tags: String) {}
            override fun createGauge(name: String, description: String, unit: String, tags: String) = name
            override fun setGauge(instrument: String, value: Int, tags: String) {}
            override fun createHistogram(name: String, description: String, unit: String, tags: String, buckets: String) = name
            override fun observeHistogram(instrument: String, value: Double, tags: String) { histograms += instrument }
        })
        setup = catalogue()
        // crate is requested but absent from the catalogue.
        initGoogle(arrayOf("gold_pack", "vip_month", "crate"))
        // The finish message lists the ids that were not fetched, here only crate.
        awaitUnity("onProductsUpdateFinished", "crate")
        val manager = UnityPurchasesWrapper.instance
        // Entries are joined by | in no fixed order, hence the set comparison.
        assertEquals(setOf("gold_pack;$0.99;Gold pack;", "vip_month;$4.99;VIP;"), UnityPurchasesWrapper.getProductsList().split("|").toSet())
        // BR is the country that getBillingConfigAsync returns.
        assertEquals("BR", UnityPurchasesWrapper.getCountryCode())
        assertEquals("", UnityPurchasesWrapper.getStoreUrl())
        PurchasesTestSupport.await("product load histogram") { "wildlife.platform.sdk.purchases.sku.load_duration" in histograms }

        initGoogle(arrayOf("gold_pack"))
        awaitUnity("onProductsUpdateFinished", "")
        // A second init keeps the same manager and only reloads products, so nothing is left
        // unfetched.
        assertTrue(manager === UnityPurchasesWrapper.instance)
        UnityPurchasesWrapper.requestNewProducts(arrayOf("crate"), arrayOf())
        PurchasesTestSupport.await("crate reported unfetched again") {
            // Counted from two: one from the first init and one from requestNewProducts, since
            // start cleared earlier messages.
            com.unity3d.player.UnityPlayer.messages.count { it.endsWith("onProductsUpdateFinished(crate)") } == 2
        }
    }

    @Test
    fun unavailableBillingAndFailedProductQueriesReachUnity() {
        // startConnection leaves the client not ready and sends the debug message setup answered
        // followed by the code.
        setup = { setupCode = BillingResponseCode.BILLING_UNAVAILABLE }
        initGoogle()
        // The expected text ends with the numeric value of BILLING_UNAVAILABLE, taken from the
        // client's debug message.
        awaitUnity("onPurchasesDisabled", "setup answered 3")
        assertFalse(BillingManager.getInstance().isPayingUser())

        // Without clearing the instance, the next init would reuse the manager as shown in the
        // first test, and no new client would be built.
        UnityPurchasesWrapper.instance = null
        // No catalogue is set here, so even a successful query finds nothing.
        setup = { productsCode = BillingResponseCode.ERROR }
        initGoogle()
        // The code in the message is the numeric value of ERROR.
        awaitUnity("onProductsUpdateFailed", "Google SDK failed with code 6")
        client.productsCode = BillingResponseCode.OK
        // The test makes no further call, so this finish comes from the manager querying again
        // after the failure. With the empty catalogue, both products are reported as not fetched.
        awaitUnity("onProductsUpdateFinished", "gold_pack|vip_month")
    }

    @Test
    fun boughtProductIsVerifiedWithTheServerAndAnUnsignedAnswerIsRejected() {
        setup = catalogue()
        initGoogle()
        awaitUnity("onProductsUpdateFinished", "")
        UnityPurchasesWrapper.setCustomPlayerId("player-7")
        // crate is not loaded, so the purchase is refused before any billing flow starts.
        UnityPurchasesWrapper.buyProduct(activity, "crate", "shop")
        awaitUnity("onPurchaseError", "PRODUCT_NOT_LOADED;Product crate not found")

        UnityPurchasesWrapper.buyProduct(activity, "gold_pack", "shop")
        // Exactly one billing flow, for gold_pack; the crate attempt launched none.
        assertEquals(1, client.launched.size)
        // The client never delivers purchases by itself, so the test hands the bought receipt to
        // the listener.
        client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase("gold_pack", "GPA.1")))
        // OnPaymentOk is sent before verification; the server's answer is then rejected, which
        // gives RECEIPT_INVALID.
        awaitUnity("OnPaymentOk", "gold_pack;GPA.1;0;;")
        awaitUnity("onPurchaseError", "RECEIPT_INVALID;Signature did not match.")

        val request = requestsTo("/v1/google/receipt/verify?services=tanks").single()
        val body = JSONObject(request.body)
        assertEquals("player-7", body.getString("customPlayerId"))
        // The token is token- plus the order id, as built by purchase().
        assertEquals("token-GPA.1", body.getString("purchaseToken"))
        assertEquals("gold-100", body.getJSONObject("payload").getString("__wildlife_platform_productid"))
        // The player id header set in PurchasesTestSupport.start() goes with the verification
        // request.
        assertEquals(listOf("player-1"), request.headers["Wildlife-platform-player-id"])
        // After the rejection, gold_pack is still listed as an unfinished transaction in the
        // billing preferences.
        assertTrue(prefs("com.dorrevo.billing").getString("UNFINISHED_TRANSACTIONS", "")!!.contains("gold_pack"))
        assertFalse(BillingManager.getInstance().isPayingUser())
        // Waits for the final flow event so the earlier ones are surely posted before they are
        // checked.
        PurchasesTestSupport.await("flow events") { "FlowEnd_PurchaseFailed" in events }
        assertTrue(events.containsAll(listOf("FlowStart_PurchaseStarted", "PreValidation_PaymentSucceeded", "ServiceResponse_ReceiptNotValidated")))
    }

    @Test
    fun purchaseFlowErrorsReachUnity() {
        setup = catalogue()
        initGoogle()
        awaitUnity("onProductsUpdateFinished", "")
        UnityPurchasesWrapper.buySubscription(activity, "vip_month", "shop", null)
        // The same listener takes every update below, all for the vip_month flow started here.
        val update = client.listener
        update.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        awaitUnity("onPurchaseError", "USER_CANCELED;User canceled the purchase of vip_month")
        // A developer error whose message mentions a pending purchase is reported as
        // PURCHASE_PENDING with that debug text.
        update.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR, "has a pending purchase"), null)
        awaitUnity("onPurchaseError", "PURCHASE_PENDING;has a pending purchase")
        // A receipt in state 4 comes back as pending instead of being verified.
        update.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase("vip_month", "GPA.2", state = 4)))
        awaitUnity("onPurchaseError", "PURCHASE_PENDING;The purchase of vip_month is waiting for the payment in a later date.")
        update.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        // Nothing is owned, so the already-owned purchase cannot be found and the message ends
        // empty after the colon.
        awaitUnity("onPurchaseError", "FAILED;Already owned purchase not found: ")

        // launchBillingFlow now returns ERROR at once, so the failure comes from the launch
        // result, with the code's numeric value in the message.
        client.launchCode = BillingResponseCode.ERROR
        UnityPurchasesWrapper.buyProduct(activity, "gold_pack", "shop")
        awaitUnity("onPurchaseError", "FAILED;Google SDK Failed with code 6")
    }

    @Test
    fun verifiedConsumableIsConsumedThroughTheReceiptsServer() {
        val receipt = purchase("gold_pack", "GPA.3")
        verified(receipt)
        // The stored verified receipt is also owned, so init's purchase query finds it.
        setup = { catalogue().invoke(this); owned[ProductType.INAPP] = listOf(receipt) }
        initGoogle()
        awaitUnity("OnPaymentOk", "gold_pack;GPA.3;0;;")
        // The owned, verified receipt marks the user as paying without any purchase flow.
        assertTrue(BillingManager.getInstance().isPayingUser())
        PurchasesTestSupport.await("held by the store") { held("gold_pack") } // OnPaymentOk comes first

        UnityPurchasesWrapper.finishTransaction("gold_pack", true)
        // finishTransaction with true asks for consumption, which ends in this analytics event.
        PurchasesTestSupport.await("consumed") { "PostValidationStatus_ConsumeSucceeded" in events }
        val request = requestsTo("/v1/google/purchase/consume").single()
        // Both sides are parsed by JSONObject so the comparison ignores spacing; the tenant id
        // comes from start's headers and the token is built from the order id.
        assertEquals(JSONObject("""{"tenantId":"tenant-1","sku":"gold_pack","purchaseToken":"token-GPA.3"}""").toString(), JSONObject(request.body).toString())
        assertEquals(listOf("tenant-1"), request.headers["Wildlife-platform-tenant-id"])
        // The stored verified list is enough for this receipt, so no verify request is ever made.
        assertTrue(requestsTo("/v1/google/receipt/verify").isEmpty())
    }

    @Test
    fun unfinishedTransactionIsVerifiedAgainAtTheNextStart() {
        val receipt = purchase("gold_pack", "GPA.4")
        verified(receipt)
        // Marking gold_pack as unfinished makes init verify it again even though it is in the
        // verified list.
        prefs("com.dorrevo.billing").edit().putString("UNFINISHED_TRANSACTIONS", """["gold_pack"]""").commit()
        setup = { catalogue().invoke(this); owned[ProductType.INAPP] = listOf(receipt) }
        initGoogle()
        awaitUnity("onPurchaseError", "RECEIPT_INVALID;Signature did not match.")
        // Exactly one verify request, whose answer is rejected as in the purchase test.
        assertEquals(1, requestsTo("/v1/google/receipt/verify").size)
    }

    @Test
    fun restoreReportsWhatWasVerified() {
        setup = catalogue()
        initGoogle()
        awaitUnity("onProductsUpdateFinished", "")
        UnityPurchasesWrapper.restorePurchases()
        // Nothing is owned yet, so the restore succeeds with an empty list.
        awaitUnity("onPurchasesRestoreFinished", """{"success":true,"purchases":[]}""")

        // queryPurchasesAsync reads owned on every call, so this change after init is seen by the
        // next restore.
        client.owned[ProductType.INAPP] = listOf(purchase("gold_pack", "GPA.5"))
        UnityPurchasesWrapper.restorePurchases()
        // The owned receipt was never verified and the server's answer is rejected, so the restore
        // fails and lists nothing.
        awaitUnity("onPurchasesRestoreFinished", """{"success":false,"purchases":[]}""")
        assertTrue(events.containsAll(listOf("FlowStart_RestoreRequested", "ServiceResponse_RestoreReceiptNotValidated", "FlowEnd_RestoreFailed")))
    }

    @Test
    fun acknowledgedPurchaseIsReportedAsSuccessAfterARetry() {
        // Analytics and telemetry share the billing preferences, as they would in the wired
        // manager.
        val prefs = prefs("com.dorrevo.billing")
        val analytics = PurchasesAnalytics(prefs, AnalyticsManager.getInstance(), Gson())
        val telemetry = PurchasesTelemetry(prefs, Gson())
        val retryHelper = RetryHelper(Executors.newScheduledThreadPool(1))
        val acknowledger = PurchaseAcknowledger(retryHelper)
        // The listener here does nothing, since no purchase updates are delivered in this test.
        val client = TestBillingClient { _, _ -> }
        // One queued ERROR makes the first acknowledgement fail; the retry takes nothing from the
        // queue and gets OK.
        client.acknowledgeCodes += BillingResponseCode.ERROR
        acknowledger.setBillingClient(client)
        val receiptVerifier = ReceiptVerifier(prefs("gbrvpp"), ReceiptVerifierServer(), "device-1", "model", setOf(), null, null,
            retryHelper, telemetry, LocalPayloadManager(prefs, PayloadBuilder.EMPTY, Gson()))
        // UnityPurchasesListener forwards the result to Unity, which awaitUnity below watches.
        val verifier = PurchaseVerifier(receiptVerifier, InternalGooglePurchasesListener(UnityPurchasesListener(), analytics, telemetry),
            VerifierEventsSender(analytics), PurchasedProductsManager(), acknowledger)
        val receipt = PurchaseMapper.mapToDomain(purchase("gold_pack", "GPA.6"), "USD", ProductType.INAPP, null)!!

        acknowledger.acknowledgePurchase(receipt, AcknowledgementListener(false, false, verifier, receipt))
        awaitUnity("onPurchaseSuccess", "gold_pack;GPA.6;0;;")
        // The empty queue shows the ERROR was used, so the success came after a failed first
        // attempt.
        assertTrue(client.acknowledgeCodes.isEmpty())
    }
}
