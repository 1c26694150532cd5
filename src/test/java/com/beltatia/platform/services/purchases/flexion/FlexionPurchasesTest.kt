/*
 * Runs the Flexion store path through UnityPurchasesWrapper against a replaceable FLX.store. With
 * the default store no products load and purchases fail; an overriding store serves items,
 * completes or cancels purchases and gives a store URL. tearDown puts the default store back so an
 * override does not carry into the next test.
 */
package com.beltatia.platform.services.purchases.flexion

import android.net.Uri
import com.beltatia.platform.services.purchases.PurchasesTestSupport
import com.beltatia.platform.services.purchases.PurchasesTestSupport.awaitUnity
import com.beltatia.platform.services.purchases.PurchasesTestSupport.events
import com.beltatia.platform_unity.services.purchases.UnityPurchasesWrapper
import com.eldatec.libs.billing.BillingManager
import com.flexionmobile.fdk.FLX
import com.flexionmobile.fdk.ItemDefinition
import com.flexionmobile.fdk.PurchaseResult
import com.flexionmobile.fdk.PurchaseResultCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FlexionPurchasesTest {

    @After
    fun tearDown() {
        FLX.store = FLX.Store()
    }

    @Test
    fun unpaidStoreLoadsNothingAndPurchasesDoNotComplete() {
        val activity = PurchasesTestSupport.start()
        UnityPurchasesWrapper.initWithFlexion(activity, arrayOf("gold_pack"), false, "device-1")
        // With nothing loaded, the finish message names gold_pack as not fetched.
        awaitUnity("onProductsUpdateFinished", "gold_pack")
        UnityPurchasesWrapper.buyProduct(activity, "gold_pack", "shop")
        awaitUnity("onPurchaseError", "FAILED;The purchase did not complete")
        assertEquals("", UnityPurchasesWrapper.getStoreUrl())
        assertFalse(BillingManager.getInstance().isPayingUser())
    }

    @Test
    fun paidStoreCompletesPurchasesAndASecondInitRefreshesTheItems() {
        val requested = mutableListOf<List<String>>()
        FLX.store = object : FLX.Store() {
            // The channel URI becomes the store URL that is read back after the second init.
            override fun channel() = FLX.ChannelInfo("test_mode", Uri.parse("https://store.example/game"))

            // Every item costs $0.99 (990 000 micros) and is titled Gold, and each call records
            // the ids it was asked for.
            override fun items(definitions: List<ItemDefinition>) =
                definitions.map { FLX.Item(it.itemId, "$0.99", 990_000, "Gold", "USD") }.also { requested += definitions.map { it.itemId } }

            // crate is cancelled. Anything else succeeds as order F-1 whose item comes from
            // items() itself, which also appends to requested; that is why the check below reads
            // requested.last().
            override fun purchase(definition: ItemDefinition, developerPayload: String) =
                if (definition.itemId == "crate") PurchaseResult(definition, PurchaseResultCode.USER_CANCELLED, "cancelled", null)
                else PurchaseResult(definition, PurchaseResultCode.SUCCESS, "bought",
                    FLX.Purchase("F-1", items(listOf(definition))[0], Date(1_700_000_000_000), "{receipt}", "sig"))
        }
        val activity = PurchasesTestSupport.start()
        UnityPurchasesWrapper.initWithFlexion(activity, arrayOf("gold_pack"), false, "device-1")
        awaitUnity("onProductsUpdateFinished", "")
        // A product entry is id;price;title; and gold_pack is the only product loaded.
        assertEquals("gold_pack;$0.99;Gold;", UnityPurchasesWrapper.getProductsList())

        UnityPurchasesWrapper.buyProduct(activity, "gold_pack", "shop")
        // The success message carries the sku, the order id, 0, then the receipt text and
        // signature of the Purchase.
        awaitUnity("onPurchaseSuccess", "gold_pack;F-1;0;{receipt};sig")
        assertTrue(BillingManager.getInstance().isPayingUser())
        assertTrue(events.containsAll(listOf("FlowStart_PurchaseStarted", "PreValidation_PaymentSucceeded", "FlowEnd_PurchaseSucceeded")))
        UnityPurchasesWrapper.buyProduct(activity, "crate", "shop")
        awaitUnity("onPurchaseError", "USER_CANCELED;User canceled the purchase of crate")

        UnityPurchasesWrapper.initWithFlexion(activity, arrayOf("gold_pack", "crate"), false, "device-1")
        // Checked right after the call with no wait, so the repeated init must already have asked
        // the store for both ids.
        assertEquals(listOf("gold_pack", "crate"), requested.last())
        assertEquals("https://store.example/game", UnityPurchasesWrapper.getStoreUrl())
    }
}
