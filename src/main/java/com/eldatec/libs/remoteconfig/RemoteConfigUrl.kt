/*
 * Builds the remote config request. The base URL is chosen by the debug flag and can be overridden
 * through system properties, followed by a fixed set of device and app query parameters and any
 * extras the caller supplies. The parameterized get also stores its result in URL, which the
 * no-argument get returns later. getAuthProperty produces the Basic Authorization header value
 * that RemoteConfigDownloader sets on each request. Query values go through encode, except the
 * version code, the fresh-install flag and the extra keys.
 */
package com.eldatec.libs.remoteconfig

import android.content.Context
import android.os.Build
import android.util.Base64
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.core.Cipher
import com.eldatec.libs.core.DeviceInfoRetriever
import com.eldatec.libs.core.Logger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

internal object RemoteConfigUrl {

    private const val REMOTE_CONFIG_STAGING_URL = "https://rc-stag.remoteconfig.example"
    private const val REMOTE_CONFIG_PRODUCTION_URL = "https://rc.remoteconfig.example"

    private const val REMOTE_CONFIG_ENCRYPTED_CREDENTIALS = "DUrijYEHxjo2i2wi8WxTsJH5XN2NBJk1Sj0aaQrjPdl="
    private const val REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS = "bGy1+pCGrBy8IvFJXYR2cV=="

    /**
     * Shared cache of the most recently built URL, overwritten by every call to the parameterized
     * get.
     */
    private var URL = ""

    @JvmStatic
    fun get() : String {
        return this.URL
    }

    @JvmStatic
    fun get(context: Context, additionalParams: Map<String, String>?, debug: Boolean) : String {
        val builder = StringBuilder()

        // A system property, when set, replaces the staging or production base URL.
        builder.append(if (debug) System.getProperty("battletanks.remoteconfig.staging.url", REMOTE_CONFIG_STAGING_URL)
                else System.getProperty("battletanks.remoteconfig.url", REMOTE_CONFIG_PRODUCTION_URL))
        builder.append("/config?")
        builder.append(getQueryBasicParameters(context))

        // Keys are appended as given and only values are encoded, so an entry seg to 'a b' adds
        // '&seg=a+b'.
        additionalParams?.forEach {
            builder.append("&${it.key}=${encode(it.value)}")
        }
        this.URL = builder.toString()
        return this.URL
    }

    @JvmStatic
    fun getAuthProperty(isDebug: Boolean) : String {
        // Picks the debug or the production encrypted credential and runs it through
        // Cipher.decrypt before encoding.
        val creds = Cipher.decrypt(
                if (isDebug)
                    REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS
                else
                    REMOTE_CONFIG_ENCRYPTED_CREDENTIALS)

        // NO_WRAP keeps the Base64 text on one line, as a header value requires.
        val cripted = Base64.encodeToString(creds.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        // Follows the HTTP Basic scheme: the literal prefix, a space, then the Base64 text.
        return "Basic $cripted"

    }

    @JvmStatic
    fun getQueryBasicParameters(context: Context) : String {
        val builder = StringBuilder()

        val packageName = context.packageName
        val versionCode = DeviceInfoRetriever.getAppVersionCode(context)
        var versionName = DeviceInfoRetriever.getAppVersionName(context)
        val region = DeviceInfoRetriever.getRegionCode()
        val languageCode = DeviceInfoRetriever.getLanguageCode()
        val deviceName = DeviceInfoRetriever.getDeviceModel()

        // A missing advertising ID becomes an empty string, which encode passes through, leaving
        // the adid value empty.
        val advertisingId = AnalyticsInfoRetriever.getAdvertisingId(context) ?: ""
        val activationDate = AnalyticsInfoRetriever.getActivationDate(context)
        val fiu = AnalyticsInfoRetriever.getFirstInstallId(context)
        val freshInstall = AnalyticsInfoRetriever.isFirstRun(context)

        // Drops a build suffix after the first hyphen, so '1.4.2-beta' becomes '1.4.2'; a hyphen
        // at index 0 is left in place.
        val buildSeperatorIndex = versionName.indexOf('-')
        if (buildSeperatorIndex > 0) {
            versionName = versionName.substring(0, buildSeperatorIndex)
        }

        // versionCode and freshInstall are appended unencoded, and every other value goes through
        // encode.
        return builder.append("bundle_id=").append(encode(packageName))
                .append("&platform=").append(encode("android"))
                .append("&build_n=").append(versionCode)
                .append("&game_v=").append(encode(versionName))
                .append("&lib_v=").append(encode("3.3.0"))
                .append("&os_v=").append(encode(Build.VERSION.RELEASE))
                .append("&region=").append(encode(region))
                .append("&language=").append(encode(languageCode))
                .append("&device_type=").append(encode(deviceName))
                .append("&adid=").append(encode(advertisingId))
                .append("&activation_date=").append(encode(activationDate))
                .append("&fiu=").append(encode(fiu))
                .append("&fresh_install=").append(freshInstall).toString()
    }

    private fun encode(str: String) : String {
        // Empty input yields an empty string, and so does input whose encoding fails with a logged
        // UnsupportedEncodingException.
        if (str.isNotEmpty()) {
            try {
                // URLEncoder uses form encoding, so a space becomes '+' and '&' becomes '%26'.
                return URLEncoder.encode(str, "UTF-8")
            } catch (e : UnsupportedEncodingException) {
                Logger.warn(RemoteConfigUrl::class.java, e)
            }
        }

        return ""
    }
}
