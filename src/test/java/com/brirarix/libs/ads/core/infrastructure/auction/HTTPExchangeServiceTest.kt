/*
 * Drives HTTPExchangeService end to end. A Retrofit client with Gson and RxJava2 adapters is
 * pointed at StandInServer, and a bid request is sent. The test checks the decoded result and the
 * JSON body the server recorded. request builds the same interstitial auction every time and
 * differs only in whether one provider entry is attached, which is what separates the won auction
 * from the no-bid case.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Orientation
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.auctions.BidRequest
import com.brirarix.libs.ads.core.domain.auctions.BidRequestAppConfig
import com.brirarix.libs.ads.core.domain.auctions.BidRequestAuction
import com.brirarix.libs.ads.core.domain.auctions.BidRequestDeviceInfo
import com.brirarix.libs.ads.core.domain.auctions.BidRequestUserData
import com.brirarix.libs.ads.core.domain.auctions.GeoLocation
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.domain.auctions.UnityAdsProviderData
import com.brirarix.libs.ads.core.infrastructure.device.DeviceConnectionType
import com.brirarix.libs.ads.core.infrastructure.device.DeviceType

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import stubserver.StandInServer

@RunWith(RobolectricTestRunner::class)
class HTTPExchangeServiceTest {
    /**
     * With providers false the provider list is empty, and the test expects that auction to come
     * back as a no-bid error.
     */
    private fun request(providers: Boolean) = BidRequest(
        "int-app",
        BidRequestAuction(
            AdType.INTERSTITIAL,
            BidRequestAppConfig("pub", "app", "brirarix", "1.1.0"),
            BidRequestUserData("s", "fiu", UserType.PAYING_USER_USER_TYPE, false, "custom"),
            BidRequestDeviceInfo("ua", GeoLocation(1.0, 2.0, "US", "CA", "SF"), "127.0.0.1", DeviceType.TabletDeviceType,
                "make", "model", Platform.Android, "15", "hw", Orientation.LANDSCAPE, 1920, 1080, "en", "carrier",
                DeviceConnectionType.Cellular4gDeviceConnectionType, "gaid"),
            if (providers) listOf(UnityAdsProviderData("unityads", "token")) else emptyList(),
            false
        )
    )

    /**
     * Built on first access, so BrirarixRoutes.register() runs before the base URL is read and
     * before any request goes out. The exchange service wraps HTTPExchangeClient, which wraps the
     * Retrofit-generated ExchangeAPI.
     */
    private val service by lazy {
        stubserver.BrirarixRoutes.register()
        val api = Retrofit.Builder().baseUrl(StandInServer.baseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(ExchangeAPI::class.java)
        HTTPExchangeService(HTTPExchangeClient(api))
    }

    @Test
    fun aWonAuctionBecomesABidAndNoBidAnError() {
        // blockingGet waits for the Single, and the cast fails the test if any other response type
        // comes back.
        val bid = service.requestBid(request(true)).blockingGet() as GetBidResponseWithBidAvailable
        assertEquals("unityads", bid.bidResponse.providerId)
        assertEquals(AdType.INTERSTITIAL, bid.bidResponse.adType)
        assertEquals("bid-for-interstitial", bid.bidResponse.payload)
        // Takes the body of the most recent request to the merge path for this auction id, so
        // earlier requests to it are ignored; last throws if no such request was recorded.
        val sent = StandInServer.requests.last { it.path == "/auctions/int-app/merge" }.body
        // Each fragment must appear verbatim. A change in field names, in the numeric or lowercase
        // encoding of the enums, or in latitude being the first key of geoLocation breaks the
        // test.
        for (field in listOf("\"geoLocation\":{\"latitude\":1.0", "\"connectionType\":5", "\"gdprStatus\":4",
                "\"user_type\":2", "\"deviceType\":\"tablet\"", "\"orientation\":\"landscape\"")) {
            assertTrue("$field in $sent", sent.contains(field))
        }

        // Same service and routes, but with no provider data the result must be a
        // GetBidResponseError whose message is the name of BidError.NoBid.
        val noBid = service.requestBid(request(false)).blockingGet() as GetBidResponseError
        assertEquals(BidError.NoBid.name, noBid.error.message)
    }
}
