package adsmanager.core.configuration

import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.api.WildAdsSDKInfo
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WildAdsDeviceInfo
import adsmanager.core.utils.WildLogger

import android.content.Context
import android.os.Build

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.write

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches and caches platform configurations from the Configuration Manager API. One fetch
 * returns every requested scope wrapped in `configurations`; each scope is decoded by
 * [deserializeConfig] and kept both in memory and on disk.
 *
 *  - [getCachedConfig]: disk → RAM, never network.
 *  - [getConfig]: RAM → network → default on error.
 *  - [fetchConfig]: network only; errors surface as [ConfigError].
 */
internal class ConfigurationManager(
    private val context: Context,
    private val platformWrapper: IPlatformWrapper,
    /** Reports config fetch and decode failures. Defaults to a no-op. */
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry,
) : IConfigurationManager {

  /** Metadata captured via [setMetadata]; serialized into every config-fetch request. */
  private var metadata: IWildAdsMetadata? = null

  // Configuration Manager endpoint.
  internal var baseURL: String =
      System.getProperty("battletanks.wildads.configuration.url", "https://configuration-api.example/v1/" +
          "configurations")

  /**
   * Every read and write of the cache goes through cacheLock, so a multi-scope fetch and a
   * concurrent reader each see whole entries.
   */
  private val cache = ConcurrentHashMap<String, Any>()
  private val cacheLock = ReentrantReadWriteLock()

  // Directory name of the on-disk config cache under filesDir.
  private val cacheDirectoryName = "com.melvanex.platform.remoteconfigsdk.cache"

  /** Class references warmed by [initialize] and re-warmed by [updatePlayerId]. */
  private var preCacheConfigs: List<Class<*>> = emptyList()

  private var playerId: String = ""
  private var projectId: String = ""
  private var environment: String = ""

  /** Extra query parameters merged into the config-fetch request by [applyConfigParamOverrides]. */
  @Volatile private var configParams: Map<String, String> = emptyMap()

  /** The per-request timeout the OkHttp `callTimeout` is built with when [httpClient] is first used. */
  internal var requestTimeoutSeconds: Long = 15L

  // Overall-call timeout so a slow or hung server cannot block a fetch indefinitely.
  private val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .callTimeout(requestTimeoutSeconds, TimeUnit.SECONDS)
        .build()
  }

  private val json = Json { ignoreUnknownKeys = true }

  // Disk cache directory (the [cacheDirectoryName] path under filesDir).
  private val cacheDirectory: File = File(context.filesDir, cacheDirectoryName)

  /**
   * If mkdirs fails, later disk writes throw and are only logged, so configs then live in RAM
   * only.
   */
  init {
    // Eagerly ensure the cache directory exists.
    if (!cacheDirectory.exists()) {
      cacheDirectory.mkdirs()
    }
  }

  // ---- Public API ----

  override suspend fun initialize(
      projectId: String,
      environment: String,
      playerId: String,
      preCacheConfigs: List<Class<*>>,
  ) {
    // The ids are stored before fetching so buildURL already sees them in the pre-cache request.
    this.projectId = projectId
    this.environment = environment
    this.playerId = playerId
    this.preCacheConfigs = preCacheConfigs

    // Load from disk first so [getCachedConfig] returns immediately.
    loadFromDisk(preCacheConfigs)

    // Pre-cache in the background (fire-and-forget on the IO dispatcher).
    startPreCaching(preCacheConfigs)
  }

  /**
   * An empty preCacheConfigs list, including before initialize, makes this a no-op.
   */
  override fun updatePlayerId(playerId: String) {
    this.playerId = playerId
    // Re-warm the cache for the same scopes with the new player. Fire-and-forget.
    CoroutineScope(Dispatchers.IO).launch { startPreCaching(preCacheConfigs) }
  }

  override fun setMetadata(metadata: IWildAdsMetadata) {
    this.metadata = metadata
  }

  override fun setConfigParams(params: Map<String, String>) {
    configParams = params
  }

  // ---- WildConfigurationManager ----

  /**
   * Returns the cached config for [type], otherwise fetches it from the network. When the fetch
   * fails or the response has no entry for the scope, the default configuration is cached and
   * returned.
   */
  suspend fun <T : Any> getConfig(type: Class<T>): T {
    val scopeName = getScopeName(type)

    // A cached entry is returned with no expiry check. That includes a default stored below, so
    // later calls never retry the network until a pre-cache or fetchConfig overwrites the scope.
    cacheLock.read { cache[scopeName] }?.let {
      @Suppress("UNCHECKED_CAST")
      return it as T
    }

    try {
      // A response that omits this scope does not throw: fetchFromNetwork skips it, the lookup
      // below finds nothing, and control falls through to the default.
      fetchFromNetwork(listOf(type))
      cacheLock.read { cache[scopeName] }?.let {
        @Suppress("UNCHECKED_CAST")
        return it as T
      }
    } catch (e: ConfigError.NetworkError) {
      WildLogger.log(
          "[Config] network error; using the default configuration reason=${e.message}",
          LogLevel.WARNING,
      )
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      WildLogger.log(
          "[Config] unexpected error; using the default configuration reason=${e.message}",
          LogLevel.WARNING,
      )
    }

    // This call sits outside the try, so an unsupported type or a failed reflective mediation
    // default still throws out of getConfig.
    val defaultConfig = createDefaultConfig(type)
    // Defaults are cached in RAM only and never written to disk, so getCachedConfig can replace
    // one with an older disk copy.
    cacheLock.write { cache[scopeName] = defaultConfig }
    return defaultConfig
  }

  override suspend fun <T : Any> fetchConfig(type: Class<T>): T {
    fetchFromNetwork(listOf(type))
    val scopeName = getScopeName(type)
    @Suppress("UNCHECKED_CAST")
    return (cacheLock.read { cache[scopeName] } as? T)
        ?: throw ConfigError.ApiResponseError("Config not found in response for scope: $scopeName")
  }

  /**
   * Cache-only read: loads the scope's disk file into RAM (when present) and returns the cached
   * value, or `null` when nothing is cached. Never touches the network.
   */
  override suspend fun <T : Any> getCachedConfig(type: Class<T>): T? {
    val scopeName = getScopeName(type)
    // A readable disk file overwrites the RAM entry on every call. If the file is missing or fails
    // to decode, the existing RAM entry, such as a fetched value or a default, is returned
    // unchanged.
    loadFromDisk(listOf(type))
    val cached = cacheLock.read { cache[scopeName] }
    if (cached != null) {
      WildLogger.log("[Config] using the disk-cache fallback scope=$scopeName", LogLevel.INFO)
      @Suppress("UNCHECKED_CAST")
      return cached as T
    }
    return null
  }

  // ---- Cache management ----

  /** The on-disk file for a scope: the scope's wire name plus `.json`. */
  private fun cacheFile(scopeName: String): File = File(cacheDirectory, "$scopeName.json")

  /**
   * Writes `<target>.tmp` and renames it onto [target]. If the rename fails, writes the content
   * directly to [target] and removes the temporary file.
   */
  @Throws(IOException::class)
  private fun writeAtomically(target: File, content: String) {
    // The temp file sits beside the target, for example ads-sdk.json.tmp, so the rename stays
    // within one directory. The direct write in the fallback is not atomic.
    val temp = File(target.parentFile, target.name + ".tmp")
    // If this write throws, the exception reaches the caller, which logs it and still updates RAM.
    temp.writeText(content)
    if (!temp.renameTo(target)) {
      target.writeText(content)
      temp.delete()
    }
  }

  /**
   * Walks [scopes], reads matching disk files, deserialises, and inserts into the in-memory
   * cache. Scopes without a disk file are skipped; read or decode failures are only logged.
   */
  private fun loadFromDisk(scopes: List<Class<*>>) {
    for (scope in scopes) {
      val scopeName = getScopeName(scope)
      val diskFile = cacheFile(scopeName)
      if (!diskFile.exists()) continue
      try {
        val jsonString = diskFile.readText()
        val config = deserializeConfig(scope, jsonString)
        cacheLock.write { cache[scopeName] = config }
      } catch (e: Exception) {
        WildLogger.log(
            "[Config] could not load from disk scope=$scopeName reason=${e.message}",
            LogLevel.WARNING,
        )
      }
    }
  }

  /**
   * Background pre-cache: fire-and-forget network fetch on the IO dispatcher. Failures are
   * only logged.
   */
  private fun startPreCaching(scopes: List<Class<*>>) {
    // This avoids a request with no `configuration_scopes` parameter.
    if (scopes.isEmpty()) return
    CoroutineScope(Dispatchers.IO).launch {
      try {
        fetchFromNetwork(scopes)
      } catch (e: Exception) {
        WildLogger.log("[Config] pre-caching failed reason=${e.message}", LogLevel.WARNING)
      }
    }
  }

  // ---- Networking ----

  /**
   * One network fetch for every scope in [scopes]; each returned scope is written to disk and
   * RAM. Transport and HTTP failures throw [ConfigError.NetworkError] (or [ConfigError.NotFound]
   * for a missing scope/project), an empty body throws [ConfigError.NoData], and decode failures
   * throw a [ConfigError].
   */
  private suspend fun fetchFromNetwork(scopes: List<Class<*>>) {
    val scopeNames = scopes.map { getScopeName(it) }
    val finalURL = buildURL(scopeNames)

    // [finalURL] carries device and player ids, so only the parameter names are logged.
    WildLogger.log(
        "[Config] fetching scopes=$scopeNames params=${queryParamNames(finalURL)}",
        LogLevel.INFO,
    )

    val request = Request.Builder().url(finalURL).build()

    val response: Response =
        try {
          // `execute()` blocks, so it runs on the IO dispatcher rather than the caller's.
          withContext(Dispatchers.IO) { httpClient.newCall(request).execute() }
        } catch (e: CancellationException) {
          // Preserve coroutine cancellation instead of wrapping it into a NetworkError.
          throw e
        } catch (e: Exception) {
          WildLogger.log("[Config] fetch failed reason=${e.javaClass.simpleName}", LogLevel.ERROR)
          throw ConfigError.NetworkError(e)
        }

    if (!response.isSuccessful) {
      // `.string()` is blocking, so the body is read on the IO dispatcher.
      val bodyStr =
          try {
            withContext(Dispatchers.IO) { response.body?.string() }
          } catch (e: IOException) {
            "unreadable: $e"
          } ?: "No error body"

      // A 404 naming a missing scope or project is reported as NotFound.
      missingConfigCode(response.code, bodyStr)?.let { code ->
        WildLogger.log(
            "[Config] configuration does not exist cm_error=$code scopes=$scopeNames",
            LogLevel.ERROR,
        )
        // A missing scope or project is thrown without a telemetry report; only other HTTP
        // failures are reported below.
        throw ConfigError.NotFound(code)
      }
      WildLogger.log(
          "[Config] fetch failed http_status=${response.code} reason=${response.message}",
          LogLevel.ERROR,
      )
      telemetry.reportError(
          TelemetryErrorCode.CONFIG_API_RESPONSE_ERROR,
          "config fetch returned HTTP ${response.code}",
      )
      throw ConfigError.NetworkError(
          Exception(
              "Invalid response code from Configuration Manager: HTTP ${response.code}: " +
                  "${response.message}. Body: $bodyStr",
          ),
      )
    }

    // `.string()` is blocking I/O, so it runs on the IO dispatcher; cancellation propagates.
    val jsonString =
        try {
          // Only a null body maps to NoData. An empty string reaches the parser below and surfaces
          // as a DecodingError.
          withContext(Dispatchers.IO) { response.body?.string() }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          WildLogger.log("Failed to read ads config response: $e", LogLevel.ERROR)
          throw ConfigError.NetworkError(e)
        } ?: throw ConfigError.NoData

    // Decode failures are wrapped as a typed ConfigError and reported.
    try {
      // `.jsonObject` throws when the root is not an object, such as an array or primitive, which
      // ends up as a DecodingError.
      val rootObject = json.parseToJsonElement(jsonString).jsonObject
      // All scopes are wrapped in a required `configurations` object.
      val configurations =
          rootObject["configurations"]?.jsonObject
              ?: throw ConfigError.ApiResponseError("Missing 'configurations' key")

      for (scope in scopes) {
        val scopeName = getScopeName(scope)
        // Scopes missing from `configurations` are skipped silently. Scopes committed earlier in
        // this loop stay cached even if a later scope fails to decode and the whole call throws.
        val scopeObject = configurations[scopeName] ?: continue
        // The scope subtree is re-encoded so the same string both feeds the typed decoder and
        // becomes the disk file, for example `{"configurations":{"ads-sdk":{...}}}` stores only
        // `{...}` as ads-sdk.json.
        val scopeJson = json.encodeToString(JsonElement.serializer(), scopeObject)
        val config = deserializeConfig(scope, scopeJson)

        // Write to disk first, then RAM. A disk write failure is only logged; the RAM insert
        // still proceeds.
        try {
          writeAtomically(cacheFile(scopeName), scopeJson)
        } catch (e: Exception) {
          WildLogger.log(
              "[Config] failed to write to disk scope=$scopeName reason=${e.message}",
              LogLevel.WARNING,
          )
        }
        cacheLock.write { cache[scopeName] = config }
      }
    } catch (e: Exception) {
      // ConfigErrors raised inside, such as a missing `configurations` key or a DecodingError from
      // deserializeConfig, pass through as-is; anything else is wrapped. Both are reported under
      // the decode-failed code.
      val decoded = (e as? ConfigError) ?: ConfigError.DecodingError(e)
      telemetry.reportError(TelemetryErrorCode.CONFIG_DECODE_FAILED, "config decode failed", decoded)
      throw decoded
    }
  }

  /**
   * For a 404 whose body `message` names a missing configuration scope or project, returns that
   * token; otherwise `null`.
   */
  private fun missingConfigCode(statusCode: Int, body: String): String? {
    // Any status other than 404, or a body that is not JSON or has no string `message`, yields
    // null and takes the generic NetworkError path.
    if (statusCode != HttpURLConnection.HTTP_NOT_FOUND) return null
    val message =
        runCatching {
              json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.content
            }
            .getOrNull()
    return if (
        message != null &&
            setOf("ConfigurationScopeDoesNotExist", "ProjectDoesNotExist").contains(message)
    ) {
      message
    } else {
      null
    }
  }

  /** Query-parameter names present on [url], never their values. */
  private fun queryParamNames(url: String): String =
      url.substringAfter('?', "")
          .split('&')
          .map { it.substringBefore('=') }
          .filter { it.isNotEmpty() }
          .distinct()
          .joinToString(",")

  private suspend fun buildURL(scopes: List<String>): String {
    // Configuration Manager query parameters.
    val deviceInfo = WildAdsDeviceInfo.getInstance(context)
    val params = mutableListOf<String>()
    params.add("project=$projectId")
    params.add("client_version=${WildAdsSDKInfo.VERSION}")
    params.add("player_id=$playerId")
    params.add("platform=android")
    params.add("environment=$environment")
    params.add("device_type=${deviceInfo.deviceType()}")
    params.add("device_model=${deviceInfo.deviceModel()}")
    params.add("region=${deviceInfo.regionCode()}")
    params.add("timezone=${deviceInfo.timeZoneName()}")
    params.add("device_language=${deviceInfo.languageCode()}")
    params.add("game_version=${deviceInfo.appVersion()}")
    params.add("os_version=${deviceInfo.systemVersion()}")
    params.add("build_number=${deviceInfo.appBuildNumber()}")
    params.add("session_count=${platformWrapper.sessionCount}")
    params.add("connection_type=${deviceInfo.connectionType()}")
    params.add("activate_date_timestamp=${platformWrapper.activateDateTimestamp}")
    params.add("platform_type=PLATFORM_TYPE_DEVICE")
    params.add("fiu=${platformWrapper.firstInstallId}")
    // Repeated `configuration_scopes` — one per scope.
    for (scope in scopes) {
      // For scopes ads-sdk and wild-mediation, this gives
      // `configuration_scopes=ads-sdk&configuration_scopes=wild-mediation`.
      params.add("configuration_scopes=$scope")
    }
    // Metadata serialized as `user_metadata_<KEY>=<VALUE>`.
    metadata
        ?.toDictionary()
        ?.forEach { (key, value) -> params.add("user_metadata_${key}=$value") }

    // Config params are applied after all SDK-written parameters. Values are URL-encoded as the
    // config params are; names go in as given.
    val encodedParams = params.map { param ->
      "${param.substringBefore('=')}=${URLEncoder.encode(param.substringAfter('='), "UTF-8")}"
    }
    val finalParams = applyConfigParamOverrides(encodedParams, configParams)
    // baseURL carries no query string of its own, so a single `?` separates it from the joined
    // parameters.
    return "$baseURL?${finalParams.joinToString("&")}"
  }

  // ---- Helpers ----

  /**
   * Wire scope name: fixed names for the generated configs, otherwise the lowercased simple name.
   */
  private fun getScopeName(type: Class<*>): String =
      when (type.simpleName) {
        "WildAdsConfig" -> "ads-sdk"
        "WildMediationConfig" -> "wild-mediation"
        else -> type.simpleName.lowercase(Locale.ROOT) ?: "unknown"
      }

  /** Decodes [jsonString] into [type]; `WildMediationConfig` is resolved by reflection. */
  @Suppress("UNCHECKED_CAST")
  @Throws(ConfigError.DecodingError::class)
  private fun <T : Any> deserializeConfig(type: Class<T>, jsonString: String): T {
    try {
      return when (type.simpleName) {
        "WildAdsConfig" -> json.decodeFromString(WildAdsConfig.serializer(), jsonString) as T
        "WildMediationConfig" -> {
          // The serialization plugin exposes `serializer()` on the companion object. A missing
          // class or method here becomes a DecodingError.
          val mediationConfigClass = Class.forName(MEDIATION_CONFIG_CLASS)
          val companion = mediationConfigClass.getDeclaredField("Companion").get(null)
          val serializer = companion.javaClass.getMethod("serializer").invoke(companion)
          @Suppress("UNCHECKED_CAST")
          json.decodeFromString(
              serializer as KSerializer<Any>,
              jsonString,
          ) as T
        }
        else -> throw ConfigError.DecodingError(Exception("Unsupported config type: ${type.simpleName}"))
      }
    } catch (e: Exception) {
      // Only the failure type is logged; a decode error's text can embed the fetched input.
      WildLogger.log(
          "[Config] failed to deserialize scope=${getScopeName(type)} " +
              "reason=${e.javaClass.simpleName}",
          LogLevel.ERROR,
      )
      throw ConfigError.DecodingError(e)
    }
  }

  /**
   * Default configuration used when a fetch fails or returns no entry for the scope.
   * `WildAdsConfig` gets an enabled default; `WildMediationConfig` gets its reflectively loaded
   * `DEFAULT` instance.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T : Any> createDefaultConfig(type: Class<T>): T {
    WildLogger.log(
        "[Config] creating the default configuration scope=${type.simpleName}",
        LogLevel.WARNING,
    )
    return when (type.simpleName) {
      "WildAdsConfig" -> WildAdsConfig(debug = false) as T
      "WildMediationConfig" ->
          try {
            val field = Class.forName(MEDIATION_CONFIG_CLASS).getDeclaredField("DEFAULT")
            // The companion's `DEFAULT` property is backed by a static field on the outer class.
            field.isAccessible = true
            field.get(null) as T
          } catch (e: Exception) {
            throw ConfigError.DecodingError(
                Exception("Failed to create default WildMediationConfig: ${e.message}"),
            )
          }
      else -> throw ConfigError.DecodingError(Exception("Unsupported config type: ${type.simpleName}"))
    }
  }

  /** The app's version code, or "1" when it cannot be read. */
  @Suppress("DEPRECATION")
  private fun getAppBuildNumber(): String =
      try {
        // `longVersionCode` exists from API 28; older releases only have the deprecated int
        // `versionCode`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toString()
        } else {
          context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
        }
      } catch (e: Exception) {
        "1"
      }

}

// Fully-qualified name of the reflectively loaded mediation config.
private const val MEDIATION_CONFIG_CLASS = "adsmanager.core.configuration.WildMediationConfig"
