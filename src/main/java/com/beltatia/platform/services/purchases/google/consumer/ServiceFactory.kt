/*
 * Builds one Gson-backed Retrofit client on first use and hands out PurchaseConsumerService
 * proxies bound to it.
 */
package com.beltatia.platform.services.purchases.google.consumer

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Service factory to get access to Retrofit and configured service interface.
 */
object ServiceFactory {
    /**
     * The base URL system property is read only once, at first access; later changes to it are
     * ignored.
     */
    private val retrofit by lazy {
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(System.getProperty("battletanks.purchases.consumer.url", "https://receipts-storage.example/")!!)
            .build()
    }

    val purchaseConsumerService: PurchaseConsumerService
        get() = retrofit.create(PurchaseConsumerService::class.java)
}
