/*
 * A process-wide holder for the app context, the metadata service and the event listeners of the
 * three ad formats, all set and read from anywhere.
 */
package com.brirarix.libs.ads.core.infrastructure.context

import android.annotation.SuppressLint
import android.content.Context

import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.infrastructure.providers.MetadataService

@SuppressLint("StaticFieldLeak")
object DeliveryContext {
    /**
     * Reading this before anything assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * The service and the listeners start as null until something assigns them.
     */
    var metadataService: MetadataService? = null
    var bannerListener: BannerEventListener? = null
    var interstitialEventListener: InterstitialEventListener? = null
    var rewardedEventListener: RewardedEventListener? = null
}
