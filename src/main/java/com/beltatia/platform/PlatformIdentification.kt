package com.beltatia.platform

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.beltatia.ageassurance.getOriginalId
import com.beltatia.ageassurance.getOriginalIsLimitAdTrackingEnabled
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever
import com.beltatia.platform.services.analytics.topaz.LocalyticsProvider
import com.beltatia.platform.services.identification.DeviceIdGenerator
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Fetches and manages the core identifying properties for the platform.
 */
object PlatformIdentification {
    private const val TAG = "PlatformIdentification"

    /** Retrieves the app's build version code from the package manager.
     * From Android API 28, the longVersionCode property is used.
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getBuildNumber(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28; older releases read the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            Log.w(TAG, "Failed to read app build number from PackageManager; using fallback value.", ex)
            "android-build-number-not-available"
        }
    }

    /**
     * Obtains the Google Advertising ID. This method must be called from a background thread.
     */
    @JvmStatic
    fun getAdId(context: Context): String {
        // Any exception yields an empty string rather than propagating to the caller.
        return try {
            getOriginalId(AdvertisingIdClient.getAdvertisingIdInfo(context)).toString()
        } catch (ex: Exception) {
            Log.w(TAG, "Could not retrieve Google Advertising ID; attribution/targeting may be degraded.", ex)
            ""
        }
    }

    /**
     * Checks if the user has enabled "Opt out of Ads Personalization".
     */
    @JvmStatic
    fun getLimitedAdTrackingEnabled(context: Context): Boolean {
        // Any failure returns false, the same value as tracking not being limited.
        return try {
            getOriginalIsLimitAdTrackingEnabled(AdvertisingIdClient.getAdvertisingIdInfo(context))
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    /** Retrieves or generates the persistent local device identifier. */
    @JvmStatic
    fun getPlatformDeviceId(context: Context): String {
        // A null result from the generator becomes an empty string.
        return DeviceIdGenerator.generate(context) ?: ""
    }

    /**
     * Retrieves the legacy first install ID, falling back to the legacy Topaz storage.
     */
    @JvmStatic
    fun getLegacyFirstInstallId(context: Context): String {
        val firstInstallId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("fiu", null)
            ?: LegacyTopazInfoRetriever.getLegacyFirstInstallId(context)
        // Blank values, including whitespace-only ones, are normalized to an empty string.
        return if (firstInstallId.isNullOrBlank()) "" else firstInstallId
    }

    /**
     * Retrieves the legacy first install timestamp, converting it to a Unix timestamp.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun getLegacyFirstInstallTimestamp(context: Context): Long {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // An absent key reads as "", which convertToUnixTimestamp maps to 0.
        val activationDate = sharedPref.getString("activation_date", "")
        return convertToUnixTimestamp(activationDate)
    }

    /** Converts a "yyyy-MM-dd" formatted date string to a UNIX timestamp. */
    @Throws(ParseException::class)
    fun convertToUnixTimestamp(dateStr: String?): Long {
        if (dateStr.isNullOrBlank()) return 0
        // Parsed in the default time zone, giving local midnight in seconds; e.g. "1970-01-02" in
        // UTC gives 86400. Malformed text throws ParseException.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = format.parse(dateStr)
        val calendar = Calendar.getInstance().apply { time = date }
        return calendar.timeInMillis / 1000
    }

    /**
     * Reads the legacy install UUID stored for [appKey].
     */
    @JvmStatic
    fun getLegacyInstallId(context: Context, appKey: String): String {
        var uuid: String? = null

        var cursor: Cursor? = null
        try {
            // Selects the uuid row whose api_key equals appKey, with appKey passed as a bound
            // argument rather than concatenated.
            cursor = LocalyticsProvider.getInstance(context, appKey).query(
                "api_keys",
                arrayOf("uuid"),
                String.format("%s = ?", "api_key"),
                arrayOf(appKey),
                null,
            )

            // Only the first matching row is read; with no row uuid stays null and "" is returned.
            if (cursor.moveToFirst()) {
                uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
            }
        } finally {
            // Closed in finally so the cursor is released even when the query or the column lookup
            // throws.
            cursor?.close()
        }

        return if (uuid.isNullOrBlank()) "" else uuid
    }
}
