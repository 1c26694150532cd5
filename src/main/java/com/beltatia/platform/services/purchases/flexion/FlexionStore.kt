/*
 * Connects the shared purchases interface to the Flexion billing SDK. Construction starts two SDK
 * flows: application init, and a startup flow whose success creates the billing service. When the
 * billing service is ready, it loads product info into the products manager and replays any
 * existing purchases through the same result handler used for live purchases. Only then does it
 * mark the store initialized. Every purchase outcome is routed by result code to a handler that
 * reports to analytics and then to the purchases listener.
 */
package com.beltatia.platform.services.purchases.flexion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.flexionmobile.fdk.BillingService
import com.flexionmobile.fdk.FLX
import com.flexionmobile.fdk.ItemDefinition
import com.flexionmobile.fdk.ItemType
import com.flexionmobile.fdk.PurchaseResult
import com.flexionmobile.fdk.PurchaseResultCode
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.IStore
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.Purchase
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics

@SuppressLint("LogNotTimber")
@Suppress("unchecked_cast")
class FlexionStore(
    val context: Context,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val flexionProductsManager: FlexionProductsManager,
    private val flexionChannelRetriever: IFlexionChannelRetriever,
    private var skuList: Set<String>,
) : IStore {

    /**
     * Stays null until the billing service creation callback succeeds; all later SDK calls reach
     * it through safe calls.
     */
    private var billingService: BillingService? = null
    /**
     * Set only at the end of the billing service success callback, after products are stored and
     * pending purchases are replayed; requestPurchase refuses to start until then.
     */
    private var isInitialized = false
    /**
     * Becomes true once any SUCCESS or INCOMPLETE result is handled, including purchases replayed
     * at startup, and never resets.
     */
    private var hasPurchased = false

    init {
        // Application init only logs its outcome; billing setup depends on the startup flow below,
        // not on this one.
        FLX.initApplication()
            .context(context.applicationContext)
            .onSuccess { Logger.log(this, "Flexion application initialized!") }
            .onError { result ->
                Logger.log(this, "Flexion application initialization failed: ${result?.message()}")
            }
            .start()

        // The context must be an Activity, or this cast throws ClassCastException while the store
        // is being constructed.
        val activity = context as Activity
        FLX.initStartupFlow()
            .activity(activity)
            .onSuccess {
                Logger.log(this, "Flexion initialized successfully. Initializing Billing Service...")
                // The billing service is created only after the startup flow succeeds; if startup
                // fails, the listener hears onPurchasesDisabled instead.
                createBillingService(activity)
            }
            .onError { result ->
                purchasesListener.onPurchasesDisabled(result?.message() ?: "unknown")
                Logger.log(this, "Flexion initialized failed: ${result?.message()}")
            }
            .start()
    }

    private fun createBillingService(activity: Activity) {
        // The item definitions come from the current skuList, so SKUs added through updateInstance
        // or requestNewProducts before this point are included.
        FLX.createBillingService(activity)
            .itemDefinitions(getItemDefinitions())
            .purchaseListener { purchaseResult -> onPurchaseResult(purchaseResult) }
            .onSuccess { result ->
                billingService = result.billingService
                // Maps each SDK item into ProductInfo, converting the micros price to Long.
                val items = result.items.map { item ->
                    ProductInfo(
                        item.id,
                        item.price,
                        item.priceAmountMicros.toLong(),
                        item.title,
                        item.priceCurrencyCode,
                    )
                }
                // Products must be stored before getNotLoadedSkus runs, because that method reads
                // them back from the manager.
                flexionProductsManager.setProducts(items)
                // Existing purchases go through the normal result handling, so the listener and
                // analytics see them before initialization is reported.
                result.purchases.forEach {
                    onPurchaseResult(it)
                }
                purchasesListener.onProductsUpdateFinished(getNotLoadedSkus())
                // This is set after billingService is assigned, so once requestPurchase passes its
                // check, the service is present.
                isInitialized = true
                Logger.log(this, "Flexion Billing Service initialization success!")
            }
            .onError { result ->
                Logger.log(this, "Flexion Billing Service initialization failed! ${result?.message()}")
                purchasesListener.onPurchasesDisabled(result?.message() ?: "unknown")
            }
            .start()
    }

    private fun getItemDefinitions(): List<ItemDefinition> {
        return skuList
            .map { sku -> ItemDefinition.of(ItemType.IN_APP, sku) }
    }

    /**
     * Returns the SKUs that have no loaded product, in skuList order; for example, SKUs {a, b, c}
     * with loaded products a and c give [b].
     */
    private fun getNotLoadedSkus(): List<String> {
        val productsList = getProductsList()

        return skuList.filter { productsList.find { product -> product.sku == it } == null }
    }

    private fun onPurchaseResult(result: PurchaseResult) {
        val resultCode = result.resultCode
        Logger.log(this ,"onPurchasesUpdated resultCode: $resultCode")
        // INCOMPLETE is treated as a success, while PENDING and every other non-cancel code fall
        // through to the failure path.
        when (resultCode) {
            PurchaseResultCode.SUCCESS, PurchaseResultCode.INCOMPLETE -> onPurchaseResultSuccess(result)
            PurchaseResultCode.USER_CANCELLED -> onPurchaseResultCanceled(result)
            else -> onPurchaseResultFailed(result)
        }
    }

    private fun onPurchaseResultSuccess(result: PurchaseResult) {
        Logger.log(this, "onPurchasesResult: Success")
        // The transaction is finished before analytics or the listener are notified.
        result.finishTransaction()
        hasPurchased = true
        val purchase = result.toDomain()
        // The store provider is looked up from the channel retriever on each call rather than
        // cached.
        purchasesAnalytics.onPaymentSucceeded(
            purchase.sku,
            purchase.orderId,
            purchase.purchaseTime,
            getStoreProvider(),
            null,
        )
        purchasesAnalytics.onPurchaseSucceeded(purchase.sku)
        purchasesListener.onPurchaseSuccess(purchase)
    }

    private fun onPurchaseResultCanceled(result: PurchaseResult) {
        Logger.log(this, "onPurchasesResult: Canceled")
        // A cancellation is reported to analytics both as a cancel and as a failure, using the
        // USER_CANCELED error code.
        val purchaseError: PurchaseErrorResult = PurchaseErrorResult(
            result.itemDefinition.itemId,
            PurchaseErrorType.USER_CANCELED,
            "User canceled the purchase of ${result.itemDefinition.itemId}",
        )
        purchasesAnalytics.onPurchaseCanceled(purchaseError.sku)
        purchasesAnalytics.onPurchaseFailed(
            purchaseError.sku,
            purchaseError.type.errorCode,
            purchaseError.errorMessage,
        )
        purchasesListener.onPurchaseError(purchaseError)
    }

    private fun onPurchaseResultFailed(result: PurchaseResult) {
        Logger.log(this, "onPurchasesResult: Failed")
        // PENDING is the only failure code with its own error type; all others map to FAILED.
        val errorType = if (result.resultCode == PurchaseResultCode.PENDING) {
            PurchaseErrorType.PURCHASE_PENDING
        } else {
            PurchaseErrorType.FAILED
        }
        // The error message here is the SDK's result description, not a fixed text.
        val purchaseError: PurchaseErrorResult = PurchaseErrorResult(
                result.itemDefinition.itemId,
                errorType,
                result.description,
        )
        purchasesAnalytics.onPaymentFailed(
            purchaseError.sku,
            purchaseError.type.errorCode,
            purchaseError.errorMessage,
        )
        purchasesAnalytics.onPurchaseFailed(
            purchaseError.sku,
            purchaseError.type.errorCode,
            purchaseError.errorMessage,
        )
        purchasesListener.onPurchaseError(purchaseError)
    }

    override fun requestPurchase(sku: String, activity: Activity, gameLocation: String) {
        // Until billing setup completes, the caller gets an immediate FAILED error and no
        // analytics start event is sent.
        if(!isInitialized) {
            Logger.log(this, "Cannot request purchase while Flexion is not fully initialized!")
            purchasesListener.onPurchaseError(
                PurchaseErrorResult(
                    sku,
                    PurchaseErrorType.FAILED,
                    "Flexion has not initialized yet.")
            )
            return
        }
        purchasesAnalytics.onPurchaseStarted(sku, gameLocation, getStoreProvider(), null)
        Logger.log(this,"Requesting purchase; productId=$sku")
        // Purchases are always requested as IN_APP items with an empty developer payload; the
        // outcome arrives later through the purchase listener registered in createBillingService.
        billingService?.purchase(ItemDefinition.of(ItemType.IN_APP, sku))
            ?.developerPayload("")
            ?.onSuccess { Logger.log(this, "Flexion purchase initiated!") }
            ?.onError { result ->
                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(
                        sku,
                        PurchaseErrorType.FAILED,
                        result?.message() ?: "unknown",
                    )
                )
                Logger.log(this, "Flexion purchase failed to initiate! ${result?.message()}")
            }
            ?.start()
    }

    override fun requestSubscription(sku: String, activity: Activity, gameLocation: String, flags: String?) {
        // Not available in Flexion service
    }

    override fun getProductsList(): List<ProductInfo> {
        return flexionProductsManager.getProducts()
    }

    fun getStoreUrl(): String {
        return flexionChannelRetriever.getStoreUrl(context)
    }

    private fun getStoreProvider(): String {
        return flexionChannelRetriever.getStoreProvider(context)
    }

    override fun finishTransaction(sku: String, consumable: Boolean) {
        // no-op
    }

    override fun updateInstance(
        productsList: Set<String>,
        consumablesList: Set<String>,
        enabledServicesList: Set<String>,
    ) {
        // Replaces the SKU set rather than merging it; the refresh is skipped while billingService
        // is still null.
        skuList = productsList
        billingService?.refreshItemDefinitions(getItemDefinitions())
    }

    override fun requestProducts() {
        // no-op
    }

    override fun isPayingUser() = hasPurchased

    override fun restorePurchases() {
        // no-op
    }

    override fun requestNewProducts(newProductsList: Set<String>, newConsumablesList: Set<String>) {
        // Set union drops duplicates, so {a} plus {a, b} gives {a, b}.
        skuList = skuList + newProductsList
        billingService?.refreshItemDefinitions(getItemDefinitions())
    }

    /**
     * Marks the receipt SANDBOX when the store provider is "test_mode", and PRODUCTION otherwise.
     */
    private fun PurchaseResult.toDomain(): Purchase =
        Purchase(
            sku = this.itemDefinition.itemId,
            orderId = this.purchase.orderId,
            currencyCode = this.purchase.item.priceCurrencyCode,
            purchaseTime = this.purchase.purchaseTime.time,
            receiptType = when(getStoreProvider()) {
                "test_mode" -> ReceiptType.SANDBOX
                else -> ReceiptType.PRODUCTION
            },
            rawPrice = 0L,
            purchaseJson = this.purchase.purchaseJson,
            signature = this.purchase.signature,
        )
}
