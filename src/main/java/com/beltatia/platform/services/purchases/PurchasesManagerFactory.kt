/*
 * Builds the purchase store chosen by the settings' type and wires its collaborators. The Google
 * path makes a Play Billing client and links analytics, telemetry, receipt verification,
 * acknowledgement, consumption and retries to it. The Flexion path makes a smaller set of
 * collaborators. Within the Google path, one RetryHelper, PurchasedProductsManager,
 * PurchasesAnalytics and payload manager are shared by many collaborators, so they all see the
 * same state. Construction order matters: the update listener must exist before the billing
 * client, and the billing client must exist before the acknowledger can be given it.
 */
package com.beltatia.platform.services.purchases

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import com.eldatec.libs.core.DeviceInfoRetriever
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.flexion.FlexionChannelRetriever
import com.beltatia.platform.services.purchases.flexion.FlexionProductsManager
import com.beltatia.platform.services.purchases.flexion.FlexionStore
import com.beltatia.platform.services.purchases.google.GoogleStore
import com.beltatia.platform.services.purchases.google.InternalGooglePurchasesListener
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.PurchasesHandler
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumerServer
import com.beltatia.platform.services.purchases.google.products.ProductDetailsManager
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

import java.util.concurrent.Executors

object PurchasesManagerFactory {

    /**
     * Name of the preferences file used by the payload manager, analytics, telemetry and
     * unfinished transactions, and also by the Flexion store's analytics.
     */
    private const val SHARED_PREFS_KEY = "com.dorrevo.billing"
    /**
     * A separate preferences file that only the ReceiptVerifier reads and writes.
     */
    private const val RECEIPTS_VERIFIER_SHARED_PREFS_KEY = "gbrvpp"

    /**
     * Tests hand in their own Play Billing client here; the program builds the real one.
     */
    @VisibleForTesting
    internal var testBillingClient: ((PurchasesUpdatedListener) -> BillingClient)? = null

    /**
     * The when covers every PurchasesStoreType with no else branch, so adding an enum value will
     * not compile until a branch is added here.
     */
    @JvmStatic
    fun createStoreManager(settings: PurchasesStoreSettings): IStore =
        when (settings.type) {
            PurchasesStoreType.GOOGLE -> {
                createGoogleManager(settings)
            }

            PurchasesStoreType.FLEXION -> {
                createFlexionManager(settings)
            }
        }

    /**
     * Each call makes a new Gson, a new retry thread pool and a new billing client, so the store
     * should be created once and reused.
     */
    private fun createGoogleManager(purchasesStoreSettings: PurchasesStoreSettings): GoogleStore {
        val purchasesListener = purchasesStoreSettings.purchasesListener
        val context = purchasesStoreSettings.context
        val gson = Gson()
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        val payloadManager = LocalPayloadManager(sharedPreferences, purchasesStoreSettings.payloadBuilder, gson)
        val purchasesAnalytics = PurchasesAnalytics(sharedPreferences, purchasesStoreSettings.analyticsManager, gson)
        // This pool has a single thread, so scheduled retries from the verifier, acknowledger,
        // consumer and store run one after another.
        val retryHelper = RetryHelper(Executors.newScheduledThreadPool(1))
        val purchasesTelemetry = PurchasesTelemetry(sharedPreferences, gson)
        // Telemetry is set up before it is handed to the listener, the verifier and the store.
        purchasesTelemetry.setupTelemetry()
        val verifierServer = ReceiptVerifierServer()
        val customPlayerIdProvider =
            purchasesStoreSettings.getProperty(PurchasesStoreSettings.CUSTOM_PLAYER_ID_PROVIDER) as? CustomPlayerIdProvider
        val model = DeviceInfoRetriever.getDeviceModel()
        val internalPurchasesListener = InternalGooglePurchasesListener(purchasesListener, purchasesAnalytics, purchasesTelemetry)
        val unfinishedTransactionsManager = UnfinishedTransactionsManager(sharedPreferences)
        val verifierPreferences = context.getSharedPreferences(RECEIPTS_VERIFIER_SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        val receiptVerifier = ReceiptVerifier(
            verifierPreferences,
            verifierServer,
            purchasesStoreSettings.deviceId,
            model,
            purchasesStoreSettings.enabledServices,
            AnalyticsInfoRetriever.getLegacyAdvertisingId(),
            customPlayerIdProvider,
            retryHelper,
            purchasesTelemetry,
            payloadManager
        )
        // This one instance is passed to the consumer, the verifier, the handler, the update
        // listener and the store, so purchase state is kept in one place.
        val localPurchasedProductsManager = PurchasedProductsManager()
        val purchaseAcknowledger = PurchaseAcknowledger(retryHelper)
        val consumer = PurchaseConsumerServer()
        val purchaseConsumer = PurchaseConsumer(
            purchasesStoreSettings.getConsumables().toSet(),
            purchasesAnalytics,
            consumer,
            localPurchasedProductsManager,
            retryHelper
        )
        val purchaseVerifyEventSender = VerifierEventsSender(purchasesAnalytics)
        val purchaseVerifier = PurchaseVerifier(receiptVerifier, internalPurchasesListener, purchaseVerifyEventSender, localPurchasedProductsManager, purchaseAcknowledger)
        val purchasesHandler = PurchasesHandler(
            purchasesAnalytics,
            internalPurchasesListener,
            purchaseVerifier,
            receiptVerifier,
            localPurchasedProductsManager,
            unfinishedTransactionsManager
        )
        val purchaseUpdatedListener = PurchaseUpdatedListener(
            purchasesAnalytics,
            internalPurchasesListener,
            purchasesHandler,
            localPurchasedProductsManager,
            payloadManager
        )
        // A test factory, when set, takes precedence and receives the same update listener the
        // real client would get. The real client accepts pending purchases for one-time products
        // and reconnects to the service on its own.
        val billingClient = testBillingClient?.invoke(purchaseUpdatedListener) ?: BillingClient.newBuilder(context)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .setListener(purchaseUpdatedListener)
            .build()
        // The acknowledger is built before the client because the client's listener depends on it
        // through the handler and verifier, so the client is given to it here.
        purchaseAcknowledger.setBillingClient(billingClient)
        val productDetailsManager = ProductDetailsManager()
        // Analytics gets its product source after construction, the same way the Flexion path does
        // it.
        purchasesAnalytics.productsRetriever = productDetailsManager
        return GoogleStore(
            billingClient,
            purchasesStoreSettings.getProducts().toSet(),
            purchasesAnalytics,
            internalPurchasesListener,
            purchaseUpdatedListener,
            purchasesHandler,
            receiptVerifier,
            localPurchasedProductsManager,
            retryHelper,
            productDetailsManager,
            purchaseConsumer,
            unfinishedTransactionsManager,
            purchasesStoreSettings.payloadBuilder,
            purchasesTelemetry,
            payloadManager
        )
    }

    /**
     * Flexion needs no billing client, verifier or retry helper, and it shares the same
     * preferences file name as the Google path.
     */
    private fun createFlexionManager(purchasesStoreSettings: PurchasesStoreSettings): FlexionStore {
        val purchasesListener = purchasesStoreSettings.purchasesListener
        val sharedPreferences = purchasesStoreSettings.context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        val gson = Gson()
        val purchasesAnalytics = PurchasesAnalytics(sharedPreferences, purchasesStoreSettings.analyticsManager, gson)
        val productsRetriever = FlexionProductsManager()
        purchasesAnalytics.productsRetriever = productsRetriever

        val context = purchasesStoreSettings.context
        val flexionChannelRetriever = FlexionChannelRetriever()
        return FlexionStore(
            context,
            purchasesAnalytics,
            purchasesListener,
            productsRetriever,
            flexionChannelRetriever,
            purchasesStoreSettings.getProducts()
        )
    }
}
