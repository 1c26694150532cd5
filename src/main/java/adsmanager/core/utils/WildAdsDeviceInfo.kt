/*
 * Gathers device, locale, app-version, identifier and network details for the ads layer behind one
 * process-wide instance built from the application context. All version values read a single
 * PackageInfo that is looked up on first use and stays null if the lookup throws, so each version
 * method then falls back to its default. Identifier calls query the advertising ID client on every
 * call and swallow its exceptions. connectionType is the only suspending call, and it runs its
 * connectivity checks on the IO dispatcher.
 */
package adsmanager.core.utils

import android.content.Context
import android.content.pm.PackageInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provides device and app metadata.
 * The PackageInfo is resolved lazily and cached.
 */
class WildAdsDeviceInfo private constructor(
    private val context: Context
) : IWildAdsDeviceInfo {
    companion object {
        /**
         * Volatile, so a thread reading outside the lock sees an instance that another thread has
         * finished publishing.
         */
        @Volatile private var instance: WildAdsDeviceInfo? = null

        fun getInstance(context: Context): WildAdsDeviceInfo {
            return instance ?: synchronized(this) {
                // Checked again inside the lock so that two threads racing past the first check
                // build only one instance; the application context is kept so no activity is held
                // for the life of the singleton.
                instance ?: WildAdsDeviceInfo(context.applicationContext).also { instance = it }
            }
        }
    }

    // Cached PackageInfo (lazy)
    private val packageInfo: PackageInfo? by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            // A failed lookup is cached as null by lazy, so later calls don't retry it.
            null
        }
    }

    override fun systemVersion(): String = android.os.Build.VERSION.RELEASE

    override fun appBuildNumber(): String {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            packageInfo?.longVersionCode?.toString() ?: "0"
        } else {
            @Suppress("DEPRECATION")
            packageInfo?.versionCode?.toString() ?: "0"
        }
    }

    override fun appBundle(): String = context.packageName

    override fun languageCode(): String {
        val locale = java.util.Locale.getDefault()
        val lang = locale.language
        // Only Chinese keeps its script: a zh locale with Hans script gives "zh-Hans", while en_US
        // gives just "en".
        return if (lang == "zh" && locale.script.isNotEmpty())
            "$lang-${locale.script}"
        else lang
    }

    override fun regionCode(): String {
        return java.util.Locale.getDefault().country.takeIf { it.isNotEmpty() } ?: "US"
    }

    override fun deviceType(): String = android.os.Build.MANUFACTURER

    override fun deviceModel(): String = android.os.Build.MODEL

    override fun appVersion(): String = packageInfo?.versionName ?: ""

    override fun appVersionWithBuildNumber(): String {
        val version = appVersion()
        val build = appBuildNumber()
        return when {
            // With version "1.2" and build "12" this gives "1.2 (12)"; equal values collapse to
            // "1.2".
            build.isEmpty() -> version
            version == build -> version
            else -> "$version ($build)"
        }
    }

    override fun vendorIdentifier(): String {
        return android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        ) ?: ""
    }

    override fun advertisingId(): String {
        return try {
            com.google.android.gms.ads.identifier.AdvertisingIdClient
                .getAdvertisingIdInfo(context)?.id ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    override fun isLATEnabled(): Boolean {
        return try {
            com.google.android.gms.ads.identifier.AdvertisingIdClient
                .getAdvertisingIdInfo(context)?.isLimitAdTrackingEnabled ?: true
        } catch (e: Exception) {
            // Any failure to read the advertising info counts as tracking limited.
            true
        }
    }

    override fun timeZoneName(): String = java.util.TimeZone.getDefault().id

    override suspend fun connectionType(): String = withContext(Dispatchers.IO) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? android.net.ConnectivityManager
            ?: return@withContext "offline"

        val network = cm.activeNetwork
            ?: return@withContext "offline"
        val caps = cm.getNetworkCapabilities(network)
            ?: return@withContext "offline"

        when {
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "wifi"
            else -> "offline"
        }
    }
}
