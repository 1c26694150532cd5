package com.eldatec.libs.analytics

import android.content.Context

import com.localytics.android.TopazInfoRetriever

/**
 *  Retrieve data from the Localytics session.
 */
object AnalyticsInfoRetriever {

    /**
     * User's Google Ad ID
     */
    @JvmStatic
    fun getAdvertisingId(context: Context): String? = TopazInfoRetriever.getAdvertisingId()

    /**
     * The date of the user's last session.
     */
    @JvmStatic
    fun getLastAccessDate(context: Context):String = TopazInfoRetriever.getLastAccessDate(context)

    /**
     * The date of the user's first session.
     */
    @JvmStatic
    fun getActivationDate(context: Context): String = TopazInfoRetriever.getActivationDate(context)

    /**
     * The apps's first install ID
     */
    @JvmStatic
    fun getFirstInstallId(context: Context): String = TopazInfoRetriever.getFirstInstallId(context)

    /**
     * true if this is the first install of the app
     */
    @JvmStatic
    fun isFirstInstall(context: Context): Boolean = TopazInfoRetriever.isFirstInstall(context)

    /**
     * true if this is first use, but not a new install
     */
    @JvmStatic
    fun isFirstRun(context: Context): Boolean = TopazInfoRetriever.isFirstRun(context)

    /**
     * The total number of sessions
     */
    /**
     * Whole days from the activation date (UTC) to now, or null while none is known.
     */
    @JvmStatic
    fun getDaysActive(context: Context): String? = runCatching {
        val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        ((System.currentTimeMillis() - format.parse(getActivationDate(context))!!.time) / android.text.format.DateUtils.DAY_IN_MILLIS).toString()
    }.getOrNull()

    @JvmStatic
    fun getSessionCount(context: Context): Long = TopazInfoRetriever.getSessionCount(context)

    /**
     * The app's app version when this installation happened
     */
    @JvmStatic
    fun getFirstInstallAppVersion(context: Context): String = TopazInfoRetriever.getFirstInstallAppVersion(context)

}
