/*
 * Gives Java callers static access to legacy analytics values: advertising ID, first-run flag,
 * last access date, first install ID and activation date. Each call is passed unchanged to
 * LegacyTopazInfoRetriever.
 */
package com.beltatia.platform.services.analytics

import android.content.Context

import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever

object AnalyticsInfoRetriever {

    @JvmStatic
    fun getLegacyAdvertisingId(): String? = LegacyTopazInfoRetriever.getLegacyAdvertisingId()

    @JvmStatic
    fun getLegacyIsFirstRun(context: Context): Boolean = LegacyTopazInfoRetriever.legacyIsFirstRun(context)

    @JvmStatic
    fun getLegacyLastAccessDate(context: Context): String = LegacyTopazInfoRetriever.getLastAccessDate(context)

    @JvmStatic
    fun getLegacyFirstInstallId(context: Context): String = LegacyTopazInfoRetriever.getLegacyFirstInstallId(context)

    @JvmStatic
    fun getLegacyActivationDate(context: Context): String = LegacyTopazInfoRetriever.getActivationDate(context)
}
