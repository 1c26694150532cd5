/*
 * Supplies the Flexion store URL and provider name for a context.
 */
package com.beltatia.platform.services.purchases.flexion

import android.content.Context

interface IFlexionChannelRetriever {
    fun getStoreUrl(context: Context): String
    fun getStoreProvider(context: Context): String
}
