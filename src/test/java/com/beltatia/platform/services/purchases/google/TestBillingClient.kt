/*
 * Lets the purchases tests play the Play Billing client without a device store. Each query answers
 * at once, on the calling thread, from fields the test fills in, and launching a flow only records
 * its parameters. The companion builds BillingResult values and the library's JSON-backed types:
 * products, unfetched products, billing config and purchases. Features the tests do not use throw
 * UnsupportedOperationException, so any unexpected call fails loudly.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK

/**
 * A Play Billing client for the tests: it answers from what the test puts in it (catalogue, owned
 * purchases, result codes); purchase updates are handed to [listener] by the test.
 */
class TestBillingClient(val listener: PurchasesUpdatedListener) : BillingClient() {
    /**
     * Response code for startConnection; anything other than OK leaves the client not ready.
     */
    var setupCode = OK
    /**
     * Code reported with every product query, even when matching products are found.
     */
    var productsCode = OK
    var launchCode = OK
    /**
     * Codes used one per acknowledgement, first in first out; once the queue is empty each
     * acknowledgement answers OK.
     */
    val acknowledgeCodes = ArrayDeque<Int>()
    val catalogue = mutableListOf<ProductDetails>()
    /**
     * Owned purchases keyed by product type, as in owned[ProductType.INAPP]; a type without an
     * entry has none.
     */
    val owned = mutableMapOf<String, List<Purchase>>()
    /**
     * Every launched flow, whatever launchCode returns, so tests can count launch attempts.
     */
    val launched = mutableListOf<BillingFlowParams>()
    private var ready = false

    override fun startConnection(listener: BillingClientStateListener) {
        // ready is set before the callback runs, so a listener checking isReady sees the new
        // state.
        ready = setupCode == OK
        listener.onBillingSetupFinished(result(setupCode, "setup answered $setupCode"))
    }

    override fun isReady() = ready

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Each requested product becomes a pair that is matched against a catalogue entry's
        // productId and productType.
        val requested = (params.zza() as List<*>).map { (it as QueryProductDetailsParams.Product).let { p -> p.zza() to p.zzb() } }
        // A catalogue entry counts only when both its id and its type match a request.
        val found = catalogue.filter { d -> requested.any { it.first == d.productId && it.second == d.productType } }
        // Requests with no found entry of the same id are reported as unfetched, for example crate
        // when only gold_pack and vip_month are in the catalogue.
        val unfetched = requested.filter { r -> found.none { it.productId == r.first } }.map { create<UnfetchedProduct>("""{"productId":"${it.first}","type":"${it.second}"}""") }
        listener.onProductDetailsResponse(result(productsCode), QueryProductDetailsResult.create(found, unfetched))
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Always answers OK; the owned list for the requested key, or an empty list.
        listener.onQueryPurchasesResponse(result(OK), owned[params.zza()].orEmpty())
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Recorded before the result is chosen, so failed launches are counted too.
        launched += params
        return result(launchCode)
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // An acknowledgement with an empty queue answers OK.
        listener.onAcknowledgePurchaseResponse(result(acknowledgeCodes.removeFirstOrNull() ?: OK))
    }

    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        // Every billing config query reports country BR.
        listener.onBillingConfigResponse(result(OK), create("""{"countryCode":"BR"}"""))
    }

    /**
     * Every feature is reported as supported.
     */
    override fun isFeatureSupported(feature: String) = result(OK)
    override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    /**
     * After endConnection the client is not ready, and only a new startConnection can make it
     * ready again.
     */
    override fun endConnection() { ready = false }
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = throw UnsupportedOperationException()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = throw UnsupportedOperationException()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = throw UnsupportedOperationException()
    /**
     * Consumption through the client is not supported here, so any consume must go another way.
     */
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = throw UnsupportedOperationException()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = throw UnsupportedOperationException()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = throw UnsupportedOperationException()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = throw UnsupportedOperationException()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = throw UnsupportedOperationException()

    companion object {
        // The debug message is empty unless given, so messages built from it end with nothing
        // after the code.
        fun result(code: Int, message: String = "") = BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

        /** The library's own JSON-built types (ProductDetails, UnfetchedProduct, BillingConfig). */
        inline fun <reified T> create(json: String): T =
            T::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)

        // A one-time product priced in USD; micros are the price times a million, so $0.99 is 990
        // 000.
        fun inApp(id: String, title: String, price: String, micros: Long): ProductDetails = create(
            """{"productId":"$id","type":"inapp","title":"$title","name":"$title","description":"","oneTimePurchaseOfferDetails":{"priceAmountMicros":$micros,"priceCurrencyCode":"USD","formattedPrice":"$price"}}"""
        )

        // A subscription with one monthly offer, whose token is offer- plus the id and which has
        // one recurring pricing phase.
        fun subscription(id: String, title: String, price: String, micros: Long): ProductDetails = create(
            """{"productId":"$id","type":"subs","title":"$title","name":"$title","description":"","subscriptionOfferDetails":[{"offerIdToken":"offer-$id","basePlanId":"base","offerTags":[],"pricingPhases":[{"priceAmountMicros":$micros,"priceCurrencyCode":"USD","formattedPrice":"$price","billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}]}]}"""
        )

        /** A store receipt; state 0 is purchased, 4 pending. */
        fun purchase(sku: String, orderId: String, state: Int = 0, acknowledged: Boolean = false) = Purchase(
            """{"orderId":"$orderId","packageName":"com.cyrator.battletanksbeta","productId":"$sku","purchaseTime":1700000000000,"purchaseState":$state,"purchaseToken":"token-$orderId","acknowledged":$acknowledged}""",
            "receipt-signature"
        )
    }
}
