package com.beltatia.platform.services.analytics.topaz

import android.content.Context
import com.localytics.android.TopazInfoRetriever

/** The platform's name for the Topaz install data of [TopazInfoRetriever]. */
object LegacyTopazInfoRetriever {
    fun init(context: Context) = TopazInfoRetriever.init(context)

    fun getLegacyAdvertisingId(): String? = TopazInfoRetriever.getAdvertisingId()

    fun legacyIsFirstRun(context: Context): Boolean = TopazInfoRetriever.isFirstRun(context)

    fun getLastAccessDate(context: Context): String = TopazInfoRetriever.getLastAccessDate(context)

    fun getLegacyFirstInstallId(context: Context): String = TopazInfoRetriever.getFirstInstallId(context)

    fun getActivationDate(context: Context): String = TopazInfoRetriever.getActivationDate(context)
}
