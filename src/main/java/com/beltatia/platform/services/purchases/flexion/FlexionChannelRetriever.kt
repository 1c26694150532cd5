/*
 * Reads the current Flexion channel info from the FDK on every call and returns either its store
 * page URI as text or its channel name.
 */
package com.beltatia.platform.services.purchases.flexion

import android.content.Context
import com.flexionmobile.fdk.FLX

class FlexionChannelRetriever : IFlexionChannelRetriever {
    override fun getStoreUrl(context: Context) : String {
        return FLX.getCurrentChannelInfo(context).storePageUri.toString()
    }

    override fun getStoreProvider(context: Context) : String {
        return FLX.getCurrentChannelInfo(context).channelName
    }
}
