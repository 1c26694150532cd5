/*
 * Gathers device, app and locale facts from Android system services, Build fields and the package
 * manager through static calls on one stateless object. Most lookups return a fixed fallback
 * instead of throwing: an empty string, "0", null, "UNDEFINED", "en" or "US". Language and region
 * codes share the same two-letter letters-only check, and the region lookup tries SIM, network and
 * locale sources in turn.
 */
package com.beltatia.platform

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object DeviceInfo {
  private val tag = DeviceInfo::class.java.simpleName
  private const val INVALID_ANDROID_ID = "9774d56d682e549c"
  private const val BYTES_PER_MEGABYTE = 1024 * 1024

  // Calculate available memory in megabytes
  @JvmStatic
  fun getAvailableMemoryMB(context: Context): Long {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
    // Integer division truncates, so 3,000,000,000 available bytes gives 2861.
    return memoryInfo.availMem / BYTES_PER_MEGABYTE
  }

  @JvmStatic
  fun getAndroidId(context: Context): String {
      val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
      // A null ID, or one equal to the constant ignoring case, is returned as an empty string.
      return if (androidId != null && androidId.lowercase(Locale.getDefault()) != INVALID_ANDROID_ID) androidId else ""
  }

  @JvmStatic
  fun getAppVersionCode(context: Context): String {
    return try {
      //From android P(28), use new getLongVersionCode method instead of getVersionCode
      PackageInfoCompat.getLongVersionCode(
          context.packageManager.getPackageInfo(context.packageName, 0)
      ).toString()
    } catch (e: PackageManager.NameNotFoundException) {
      // A missing package yields the string "0" rather than an exception.
      Log.w(tag, "Couldn't get version code", e)
      "0"
    }
  }

  @JvmStatic
  fun getAppVersionName(context: Context): String? {
    try {
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      // versionName can itself be null, so null comes back both here and on lookup failure.
      return packageInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
      Log.w(tag, "Couldn't get version name", e)
    }
    return null
  }

  @JvmStatic
  val systemVersion: String
    get() {
      return Build.VERSION.RELEASE
    }

  @JvmStatic
  val systemSdkInt: Int
    get() {
      return Build.VERSION.SDK_INT
    }

  @JvmStatic
  val systemBootTime: Long
    get() {
      // Wall-clock time at boot, derived by subtracting time since boot from the current time; it
      // shifts if the user changes the clock.
      return System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }

  @JvmStatic
  val languageCode: String
    get() {
      val language = Locale.getDefault().language
      // Codes that are not exactly two letters, such as a three-letter language code, fall back to
      // "en".
      if (!isValidLanguage(language)) {
        Log.w(tag, "Illegal language code '$language'")
        return "en"
      }
      return language.lowercase(Locale.US)
    }

  @JvmStatic
  fun getRegionCode(context: Context): String {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    var regionCode: String? = try {
      if (!TextUtils.isEmpty(telephonyManager.simCountryIso)) {
        telephonyManager.simCountryIso
      } else if (telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
        if (!TextUtils.isEmpty(telephonyManager.networkCountryIso)) {
          telephonyManager.networkCountryIso
        } else {
          systemRegionCode
        }
      } else {
        systemRegionCode
      }
    } catch (e: Exception) {
      // Any exception from the telephony calls falls through to the locale country below.
      null
    }

    if (regionCode == null) {
      regionCode = systemRegionCode
    }

    // The locale country may be empty, which fails this check and returns "US"; a valid "gb"
    // becomes "GB".
    if (!isValidRegion(regionCode)) {
      Log.w(tag, "Illegal region code '$regionCode'")
      return "US"
    }

    return regionCode.uppercase(Locale.US)
  }

  @JvmStatic
  val regionTimezone: String
    get() {
      val timeZone = TimeZone.getDefault()
      val time = Calendar.getInstance(timeZone)
      // Offset is in milliseconds for the current instant, so daylight saving is included.
      val offset = timeZone.getOffset(time.timeInMillis)

      // For +5:30 (19,800,000 ms) hours are 5 and minutes 330 % 60 = 30, giving "+0530"; for -3:30
      // the remainder is -30, and abs yields "-0330".
      return java.lang.String.format(
          Locale.US,
          "%s%02d%02d",
          if (offset >= 0) "+" else "-",
          Math.abs(offset / (60 * 60 * 1000)),
          Math.abs((offset / 60000) % 60),
      )
    }


  @JvmStatic
  val deviceModel: String
    get() {
      return Build.MODEL
    }

  @JvmStatic
  val device: String
    get() {
      return Build.DEVICE ?: "UNDEFINED"
    }

  @JvmStatic
  fun isRooted(): Boolean {
    return try {
      val paths = arrayOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
        "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
        "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"
      )
      // True as soon as any listed path exists; a SecurityException while checking reports false.
      paths.any { File(it).exists() }
    } catch (e: SecurityException) {
      false
    }
  }

  @JvmStatic
  val brand: String
    get() {
      return Build.BRAND ?: "UNDEFINED"
    }

  /**
   * On Android 12 (API 31+), returns the SoC manufacturer name as reported by the OS, or an empty
   * string when the value is unavailable (pre-API 31, null, or the sentinel {@code "unknown"}).
   */
  @JvmStatic
  fun getSocManufacturer(): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return ""
    return Build.SOC_MANUFACTURER
      .takeIf {
        !it.equals("unknown", ignoreCase = true)
      } ?: ""
  }

  /**
   * On Android 12 (API 31+), returns the SoC model name as reported by the OS, or an empty string
   * when the value is unavailable (pre-API 31, null, or the sentinel {@code "unknown"}).
   */
  @JvmStatic
  fun getSocModel(): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return ""
    return Build.SOC_MODEL
      .takeIf {
        !it.equals("unknown", ignoreCase = true)
      } ?: ""
  }

  @JvmStatic
  val hardware: String
    get() {
      return Build.HARDWARE ?: "UNDEFINED"
    }

  @JvmStatic
  fun isGooglePlayServicesAvailable(context: Context): Boolean {
    val googleApiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
    val state = googleApiAvailability.isGooglePlayServicesAvailable(context)
    // Any result other than SUCCESS, including one the user could resolve, counts as unavailable.
    return state == ConnectionResult.SUCCESS
  }

  @JvmStatic
  fun getInstalledApps(context: Context, bundleIds: Array<String>): Array<String> {
    val packageManager = context.packageManager
    var installedApps: Array<String> = emptyArray() // Initialize an empty string array
    for (bundleId in bundleIds) {
      try {
        val applicationInfo: ApplicationInfo =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getApplicationInfo(
              bundleId,
              PackageManager.ApplicationInfoFlags.of(0)
            )
          } else {
            packageManager.getApplicationInfo(bundleId, 0)
          }
        // Adds the application's process name, not the requested ID; absent packages are skipped
        // and duplicates in the input repeat in the output.
        installedApps += applicationInfo.processName
      } catch (e: PackageManager.NameNotFoundException) {
        // Package not found, so it's not installed
        Log.d(tag, "Package not found: $bundleId", e)
      }
    }

    return installedApps
  }

  private fun isValidLanguage(languageCode: String?): Boolean {
    return (!TextUtils.isEmpty(languageCode) && languageCode!!.length == 2 &&
        Character.isLetter(languageCode[0]) && Character.isLetter(languageCode[1]))
  }

  private val systemRegionCode: String
    get() {
      return Locale.getDefault().country
    }

  private fun isValidRegion(regionCode: String?): Boolean {
    return (!TextUtils.isEmpty(regionCode) && regionCode!!.length == 2 &&
        Character.isLetter(regionCode[0]) && Character.isLetter(regionCode[1]))
  }
}
