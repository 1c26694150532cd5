/*
 * Connects Google Play Billing to the game's IStore interface: it loads product details, starts
 * purchase and subscription flows, consumes finished purchases and restores earlier ones. The
 * BillingClient connection is started in the constructor. Once it reports OK, the queued
 * operations are handed to the executor, then the billing config is read and the initial setup
 * runs: a product-details load followed by a purchase query. Work that needs a ready client goes
 * through executeWhenInitialized, which either runs it on the executor or parks it in
 * pendingOperations until the next OK setup. A failed product load is retried through RetryHelper
 * under the "requestProductsData" key, and the continuation is carried along, so anything waiting
 * on products runs only after a load succeeds.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.IStore
import com.beltatia.platform.services.purchases.LocalPayloadManager
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.products.GoogleProductsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Holds mutable state shared between the caller's thread, the executor and the billing callbacks:
 * skuList, pendingOperations, currencyCode and countryCode.
 */
class GoogleStore : IStore {
    private val billingClient: BillingClient

    private val validator: ReceiptVerifier
    private val purchaseConsumer: PurchaseConsumer

    private val payloadBuilder: PayloadBuilder

    private val purchaseUpdated: PurchaseUpdatedListener
    private val retryHelper: RetryHelper

    private val productsManager: GoogleProductsManager
    private val purchasedProductsManager: PurchasedProductsManager

    private val purchasesListener: PurchasesListener

    private val unfinishedTransactionsManager: UnfinishedTransactionsManager

    private val localPayloadManager: LocalPayloadManager

    private val executor: Executor

    /**
     * Used as the query list for both the SUBS and INAPP detail requests; updateInstance replaces
     * it and requestNewProducts unions into it, so a repeated sku is stored once.
     */
    private var skuList: Set<String>

    // Operations queued until the billing client is connected
    private val pendingOperations = mutableMapOf<String, Runnable>()

    private val purchasesHandler: PurchasesHandler

    private val purchasesAnalytics: PurchasesAnalytics

    private val purchasesTelemetry: PurchasesTelemetry

    /**
     * Empty until the first successful product load; queryPurchases copies the value current at
     * call time into each PurchaseQuery.
     */
    private var currencyCode: String = ""

    /**
     * Filled asynchronously from the billing config, and left empty when the client was not ready
     * or the config request failed.
     */
    var countryCode: String = ""
        private set

    /**
     * The executor defaults to a single-thread executor, so parked and later operations run one at
     * a time and in submission order, off the caller's thread.
     */
    internal constructor(
        billingClient: BillingClient, skuList: Set<String>, purchasesAnalytics: PurchasesAnalytics,
        purchasesListener: PurchasesListener,
        purchaseUpdated: PurchaseUpdatedListener,
        purchasesHandler: PurchasesHandler,
        validator: ReceiptVerifier,
        purchasedProductsManager: PurchasedProductsManager,
        retryHelper: RetryHelper,
        productsManager: GoogleProductsManager,
        purchaseConsumer: PurchaseConsumer,
        unfinishedTransactionsManager: UnfinishedTransactionsManager,
        payloadBuilder: PayloadBuilder,
        purchasesTelemetry: PurchasesTelemetry,
        localPayloadManager: LocalPayloadManager,
        executor: Executor = Executors.newSingleThreadExecutor()

    ) {
        this.billingClient = billingClient
        this.skuList = skuList

        this.purchasesListener = purchasesListener
        this.purchaseUpdated = purchaseUpdated
        this.purchasesHandler = purchasesHandler

        this.validator = validator
        this.purchasesAnalytics = purchasesAnalytics
        this.purchasedProductsManager = purchasedProductsManager
        this.retryHelper = retryHelper
        this.productsManager = productsManager
        this.purchaseConsumer = purchaseConsumer
        this.unfinishedTransactionsManager = unfinishedTransactionsManager
        this.payloadBuilder = payloadBuilder
        this.purchasesTelemetry = purchasesTelemetry
        this.localPayloadManager = localPayloadManager
        this.executor = executor

        // Runs only after an OK setup, so the isReady check in loadBillingConfig normally passes;
        // the parked operations have already been submitted by then and run before the setup's own
        // product update.
        startConnection {

            loadBillingConfig()
            loadInitialSetup()

        }
    }

    /**
     * Copies the currency into the purchase-update listener as well, so both keep the same code.
     */
    internal fun setCurrencyCode(currencyCode: String) {
        this.currencyCode = currencyCode
        purchaseUpdated.currencyCode = currencyCode
    }

    /**
     * Only OK and BILLING_UNAVAILABLE get handling; any other setup code and any disconnect are
     * only logged, and while isReady is false new work keeps collecting in pendingOperations.
     */
    private fun startConnection(onConnected : () -> Unit = {}) {
        billingClient.startConnection(object: BillingClientStateListener {

            override fun onBillingSetupFinished(result: BillingResult) {
                val resultCode: Int = result.responseCode

                Logger.log(this@GoogleStore, "onBillingSetupFinished resultCode: ${BillingResponse.getByCode(resultCode).label}")

                when (resultCode) {
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> purchasesListener.onPurchasesDisabled(result.debugMessage)

                    BillingClient.BillingResponseCode.OK -> {
                        // Clears the product-retry wait here; the same key is also reset when a
                        // product is missing and when a load succeeds.
                        this@GoogleStore.retryHelper.resetWaitTime("requestProductsData")
                        // Each parked runnable goes to the executor before the map is cleared and
                        // before onConnected runs, so with the default executor queued work
                        // precedes the initial setup.
                        pendingOperations.forEach { (_, value) -> executor.execute(value) }
                        pendingOperations.clear()
                        onConnected()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                Logger.log(this@GoogleStore, "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * Replaces the product, consumable and service lists outright and then reruns the full initial
     * setup, including the purchase query.
     */
    override fun updateInstance(productsList: Set<String>, consumablesList: Set<String>, enabledServicesList: Set<String>) {
        skuList = productsList
        purchaseConsumer.consumableSkus = consumablesList
        validator.enabledServices = enabledServicesList

        purchasesTelemetry.setupTelemetry()
        loadInitialSetup()
    }

    /**
     * Adds to the existing sets instead of replacing them, then reloads products and queries
     * purchases again.
     */
    override fun requestNewProducts(newProductsList: Set<String>, newConsumablesList: Set<String>) {
        skuList = skuList + newProductsList
        purchaseConsumer.consumableSkus = purchaseConsumer.consumableSkus + newConsumablesList
        loadInitialSetup()
    }

    /**
     * The non-restore purchase query is the continuation of the product load, so it is sent only
     * after SUBS and INAPP details both load; while loads fail it waits through the retries.
     */
    private fun loadInitialSetup() {
        startProductsListUpdate {
            queryPurchases(false, InitialSetupQueryCallback(this)::handleResponse)
        }
    }

    private fun isBillingAvailable(): Boolean {
        return billingClient.isReady
    }

    /**
     * If the product is unknown, setupPurchase reports PRODUCT_NOT_LOADED and throws, and the
     * catch ends the request without launching a flow.
     */
    override fun requestPurchase(sku: String, activity: Activity, gameLocation: String) {
        executeWhenProductsLoaded {
            Logger.log(this, "Requesting purchase; sku=$sku")

            try {
                setupPurchase(sku, gameLocation, isSubscription = false)

            } catch (e: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }

            val billingFlowParams = BillingFlowParams.newBuilder()

            productsManager.setDetails(billingFlowParams, sku)

            launchBillingFlow(sku, activity, billingFlowParams)
        }
    }

    override fun requestSubscription(sku: String, activity: Activity, gameLocation: String, oldSku: String?) {
        executeWhenProductsLoaded {
            Logger.log(this, "Requesting subscription; sku=$sku")

            try {
                setupPurchase(sku, gameLocation, isSubscription = true)

            } catch (e: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }

            val billingFlowParams = BillingFlowParams.newBuilder()
            productsManager.setDetails(billingFlowParams, sku)

            // With a null oldSku the lookup uses an empty sku; update params are added only when a
            // stored purchase with a non-empty token exists, otherwise the flow runs as a plain
            // new subscription.
            val purchase: GooglePurchase? = getPurchase(oldSku ?: "")
            val purchaseToken: String? = purchase?.token
            if (purchaseToken?.isNotEmpty() == true) {
                productsManager.setUpdateParams(billingFlowParams, purchaseToken)
            }

            launchBillingFlow(sku, activity, billingFlowParams)
        }
    }

    /**
     * Analytics, telemetry and the saved payload are recorded before the product check, so they
     * happen even for a sku that then fails as not loaded.
     */
    private fun setupPurchase(sku: String, gameLocation: String, isSubscription: Boolean) {
        val product: ProductInfo? = getProduct(sku)
        val gameProductId: String? = getGameProductId(sku)

        purchasesAnalytics.onPurchaseStarted(sku, gameLocation, "google", gameProductId)

        purchasesTelemetry.preparePurchaseFlowMetric(sku)


        localPayloadManager.savePayloadBySku(sku)


        if (product == null) {
            retryHelper.resetWaitTime("requestProductsData")

            sendProductNotFoundEvent(sku)
            throw ProductNotAvailableException()
        } else {
            // Records which sku and kind are in flight, together with the game product id, on the
            // listener that receives purchase updates.
            purchaseUpdated.currentProduct = PurchaseRequestInfo(sku, isSubscription)
            purchaseUpdated.gameProductId = gameProductId
        }
    }

    private fun sendProductNotFoundEvent(sku: String) {
        purchasesAnalytics.onProductNotLoaded(sku)
        val errorMessage = "Product $sku not found"
        purchasesListener.onPurchaseError(PurchaseErrorResult(sku, PurchaseErrorType.PRODUCT_NOT_LOADED, errorMessage))
    }

    /**
     * Only the immediate result of launching is checked here; a non-OK code is sent to analytics
     * and reported to the listener as FAILED.
     */
    private fun launchBillingFlow(sku: String, activity: Activity, billingFlowParams: BillingFlowParams.Builder) {
        Logger.log(this, "Google billing launching purchase")

        var purchaseResult = billingClient.launchBillingFlow(activity, billingFlowParams.build())

        if (purchaseResult.responseCode != BillingClient.BillingResponseCode.OK) {
            purchasesAnalytics.onPaymentFailed(sku, purchaseResult.responseCode, purchaseResult.debugMessage)
            purchasesListener.onPurchaseError(PurchaseErrorResult(sku, PurchaseErrorType.FAILED, "Google SDK Failed with code ${purchaseResult.responseCode}"))
        }
    }

    /**
     * Does nothing if no purchase is stored for the sku; otherwise the work below runs in the
     * callback given to consumeProduct.
     */
    override fun finishTransaction(sku: String, isRestore: Boolean) {
        Logger.log(this, "Finishing transaction for $sku")

        var purchase: GooglePurchase? = getPurchase(sku)

        if (purchase != null) {
            purchaseConsumer.consumeProduct(purchase) {
                unfinishedTransactionsManager.removeUnfinishedTransaction(sku)

                // A purchase id already handled by purchasesHandler is not reported again, which
                // keeps success analytics to once per purchase.
                if (!purchasesHandler.alreadyProcessedPurchases.contains(purchase.id)) {
                    val isConsumable: Boolean = purchaseConsumer.consumableSkus.contains(sku)

                    // Restored non-consumables are not reported again
                    if (!isRestore || isConsumable) {
                        localPayloadManager.deletePayload(purchase.orderId, purchase.sku)

                        purchasesAnalytics.onPurchaseSucceeded(sku)
                    }
                }
            }
        }
    }

    override fun requestProducts() {
        startProductsListUpdate()
    }

    /**
     * Parked under the name "updateProducts"; with an empty skuList nothing is queried and the
     * continuation never runs, so a purchase request or initial purchase query waiting on it is
     * not sent.
     */
    private fun startProductsListUpdate(function: () -> Unit = {}) {
        executeWhenInitialized("updateProducts") {
            if (skuList.isNotEmpty()) {
                purchasesTelemetry.prepareLoadProductMetric()

                // SUBS details are requested first, and INAPP is requested only if SUBS returned
                // OK; a SUBS failure therefore counts all skus as unprocessed.
                productsManager.queryProductDetails(billingClient, BillingClient.ProductType.SUBS, skuList.toList()) { subsBillingResult, subsProductDetails, subsUnfetched ->
                    val resultCode = subsBillingResult.responseCode
                    Logger.log(this, "onProductDetailsResponse(SUBS) resultCode: ${BillingResponse.getByCode(resultCode).label}")

                    if (resultCode != BillingClient.BillingResponseCode.OK) {
                        handleProductsListUpdateError(subsBillingResult, 0, function)

                    } else {
                        productsManager.queryProductDetails(billingClient, BillingClient.ProductType.INAPP, skuList.toList()) { inAppBillingResult, inAppProductDetails, inAppUnfetched ->
                            val responseCode = inAppBillingResult.responseCode
                            Logger.log(this, "onProductDetailsResponse(INAPP) response code: ${BillingResponse.getByCode(responseCode).label}")

                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                retryHelper.resetWaitTime("requestProductsData")


                                // Example: for skus {a, b}, SUBS returns a with [b] unfetched and
                                // INAPP returns nothing with [a, b]; distinct gives [b, a], the
                                // filter drops a, and only [b] is reported.
                                val productDetailsList = inAppProductDetails + subsProductDetails
                                // Each query reports the skus of the other type as unfetched;
                                // only skus that neither query returned are unfetched.
                                val unfetched = (subsUnfetched + inAppUnfetched).distinct()
                                    .filter { sku -> productDetailsList.none { it.productId == sku } }

                                Logger.log(this, "Adding products, totalling ${productDetailsList.size} products")

                                if (unfetched.isNotEmpty()) {
                                    Logger.log(this, "Unfetched products: $unfetched")
                                }

                                productsManager.addProducts(productDetailsList)

                                purchasesTelemetry.sendLoadProductSuccessMetric(unfetched.size)

                                val products = getProductsList()
                                // The currency is taken from the first product in the list; an
                                // empty list leaves the current code unchanged.
                                if (products.isNotEmpty()) {
                                    setCurrencyCode(products.first().currencyCode)
                                }
                                purchasesListener.onProductsUpdateFinished(unfetched)

                                // The continuation runs on the callback from the INAPP details
                                // request, only after products were added and the listener was
                                // told.
                                function()

                            } else {
                                handleProductsListUpdateError(
                                    inAppBillingResult,
                                    subsProductDetails.size,
                                    function
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: with 10 skus, where SUBS returned 3 details and INAPP then failed, processed is 3
     * and the error metric counts 7. The listener gets a failure on every attempt, and each retry
     * restarts from the SUBS query with the same continuation.
     */
    private fun handleProductsListUpdateError(result: BillingResult, processed: Int, function: () -> Unit) {
        purchasesListener.onProductsUpdateFailed("Google SDK failed with code ${result.responseCode}")

        purchasesTelemetry.sendLoadProductErrorMetric("${result.responseCode} ${result.debugMessage}",  skuList.size - processed)
        purchasesTelemetry.increaseLoadProductMetricRetries()

        retryHelper.retryInfinitely("requestProductsData") {
            startProductsListUpdate(function)
        }
    }

    override fun getProductsList(): List<ProductInfo> {
        return productsManager.getProductInfoList()
    }

    private fun getProduct(sku: String): ProductInfo? {
        Logger.log(this, "Retrieving product; sku=$sku")
        return productsManager.getProductInfo(sku)
    }

    /**
     * Verified purchases are cleared first, so the restore query rebuilds them from what Google
     * returns.
     */
    override fun restorePurchases() {
        executeWhenInitialized("restorePurchases") {
            purchasesAnalytics.onRestoreRequested()
            Logger.log(this, "Restoring purchases")

            validator.removeAllPurchases()
            queryPurchases(true, RestorePurchasesCallback(this)::handleResponse)
        }
    }

    private fun getPurchase(sku: String): GooglePurchase? {
        return purchasedProductsManager.getPurchase(sku)
    }

    /**
     * A runnable parked under a name already in the map replaces the earlier one; two
     * queryPurchases calls made before connecting leave only the later one to run.
     */
    private fun executeWhenInitialized(name: String, runnable: Runnable) {
        if (isBillingAvailable()) {
            executor.execute(runnable)

        } else {
            pendingOperations[name] = runnable
        }
    }

    /**
     * When products are loaded and the client is ready, the runnable runs at once on the caller's
     * thread. Otherwise it waits for a successful product load and runs from the INAPP details
     * callback.
     */
    private fun executeWhenProductsLoaded(runnable: Runnable) {
        if (productsManager.isEmpty() || !isBillingAvailable()) {
            startProductsListUpdate { runnable.run() }
        } else {
            runnable.run()
        }
    }

    /**
     * Entry point for the query callbacks built in loadInitialSetup and restorePurchases, which
     * pass queried purchases on to purchasesHandler.
     */
    internal fun onPurchasesQueried(purchases: List<GooglePurchase>, isRestore: Boolean) {
        purchasesHandler.processPurchases(purchases, isRestore)
    }

    /**
     * The currency code and the default game product id are read now and fixed inside the
     * PurchaseQuery, so a query parked before products load keeps the values read at that time.
     */
    private fun queryPurchases(isRestore: Boolean, function: (List<GooglePurchase>) -> Unit) {
        executeWhenInitialized("queryPurchases", PurchaseQuery(
            billingClient,
            purchasesAnalytics,
            function,
            currencyCode,
            getGameProductId(),
            retryHelper,
            purchasedProductsManager,
            isRestore,
            purchasesTelemetry
        ))
    }

    fun setCustomPlayerIdProvider(listener: CustomPlayerIdProvider?) {
        validator.customPlayerIdProvider = listener
    }

    /**
     * True as soon as the verifier holds any verified purchase; after restorePurchases clears it,
     * this stays false until the restore query refills it.
     */
    override fun isPayingUser() = validator.getVerifiedPurchases().isNotEmpty()

    /**
     * Looks up the product id key in the payload built for the sku, or for "default" when no sku
     * is given; it returns null when no payload or no such key exists.
     */
    private fun getGameProductId(sku: String = "default"): String? {
        return payloadBuilder.onPayloadRequested(sku)?.get("__wildlife_platform_productid")
    }

    /**
     * If the client is not ready, the request is skipped and not parked, so countryCode stays
     * empty.
     */
    private fun loadBillingConfig() {
        if (isBillingAvailable()) {
            val params = GetBillingConfigParams.newBuilder()
                .build()
            billingClient.getBillingConfigAsync(params) { billingResult, billingConfig ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    this.countryCode = billingConfig?.countryCode ?: ""
                    Logger.log(this, "Google Play Store country code: ${this.countryCode}")
                } else {
                    Logger.warn(this, "Failed to get billing config: ${billingResult.debugMessage}")
                }
            }
        }
    }

}
