package adsmanager.core.configuration

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.utils.WildLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

internal class AdsConfigController(
    private val configurationManager: IConfigurationManager,
    private val adsAnalytics: IAnalyticsReporter,
    private val asyncScope: CoroutineScope,
    private val maxConfigFetchRetries: Int = 3,
) {
    /**
     * Invoked with the freshly fetched config after a successful recovery or refresh fetch.
     * The controller sets [currentSource] to REMOTE first and then invokes the callback,
     * both inside [publishLock].
     */
    var onConfigRecovered: ((WildAdsConfig) -> Unit)? = null

    /**
     * These fields are volatile because they are written by callers and by coroutines on
     * asyncScope, and read across those threads.
     */
    @Volatile
    var currentSource: ConfigSource = ConfigSource.REMOTE
        private set

    @Volatile
    var playerId: String = ""
        private set

    /** SDK-level config params — see [setConfigParams]. */
    @Volatile
    private var configParams: Map<String, String> = emptyMap()
    /** Guards the configParams merge/remove read-modify-write — concurrent callers must
     *  not lose each other's keys between read and store. */
    private val configParamsLock = Any()

    /** True when the active config is the offline disk-cache fallback. */
    val isDegraded: Boolean get() = currentSource == ConfigSource.DISK_CACHE

    /**
     * True while a recovery fetch is in flight. Guards against firing overlapping recovery
     * fetches when recovery is requested several times in a row.
     */
    private val isRecovering = AtomicBoolean(false)

    /**
     * True while a config refresh (player change or config-params change) is in flight.
     * A refresh requested meanwhile is dropped, not coalesced; both triggers share this flag.
     */
    private val isRefreshing = AtomicBoolean(false)

    /** Set by the recovery loop's first caller so only one loop is started
     *  (reset by [enterDegradedStateForDebug]). */
    private val recoveryLoopStarted = AtomicBoolean(false)

    /**
     * Guards the [currentSource] flip and the [onConfigRecovered] call so they happen
     * together for each successful fetch.
     */
    private val publishLock = Any()

    /**
     * Outcome of [resolveInitialConfig]: either the resolved [WildAdsConfig] or a terminal
     * failure with its reason and the number of attempts made.
     */
    sealed class InitResolution {
        data class Resolved(val config: WildAdsConfig) : InitResolution()
        data class Failed(
            val reason: SdkInitFailureReason,
            val errorMessage: String,
            val attempts: Int,
        ) : InitResolution()
    }

    fun updatePlayerId(playerId: String) {
        // This is kept locally because recovery and refresh analytics events read it from
        // background coroutines.
        this.playerId = playerId
        configurationManager.updatePlayerId(playerId)
    }

    suspend fun initialize(projectId: String, environment: String, playerId: String) {
        configurationManager.initialize(projectId, environment, playerId, listOf(WildAdsConfig::class.java))
    }

    fun setMetadata(metadata: IWildAdsMetadata) {
        configurationManager.setMetadata(metadata)
    }

    /** Merges [params] into the live SDK-level config params, keeping only the
     * [ConfigParams.ALLOWED_KEYS]; any unsupported key is dropped and warned. The merged params
     * are handed to the configuration manager. Returns true when the accepted params actually
     * changed the stored params, false otherwise (including when no key was accepted).
     *
     * Merge semantics: keys not mentioned are left as-is; there is no bulk clear (see
     * [removeConfigParams]). */
    fun setConfigParams(params: Map<String, String>): Boolean {
        // For example, params {a, b} with only a allowed gives allowed = {a}, and b is logged as
        // dropped.
        val allowed = params.filterKeys { it in ConfigParams.ALLOWED_KEYS }
        val dropped = params.keys - allowed.keys
        if (dropped.isNotEmpty())
            WildLogger.log("[Config] ignoring unsupported params keys=$dropped", LogLevel.WARNING)
        // When every key is rejected, neither the stored params nor the manager is touched.
        if (allowed.isEmpty()) return false
        val merged: Map<String, String>
        val changed: Boolean
        synchronized(configParamsLock) {
            merged = configParams + allowed
            changed = merged != configParams
            configParams = merged
            // The manager is called even when nothing changed. Calling it inside the lock means it
            // receives updates in the same order they were stored.
            configurationManager.setConfigParams(merged)
        }
        if (changed) WildLogger.log("[Config] params changed keys=${merged.keys}", LogLevel.INFO)
        return changed
    }

    /**
     * Removes [keys] from the live SDK-level config params and hands what remains to the
     * configuration manager — the companion to [setConfigParams]. Removing the last param
     * yields an empty map. Returns true when the removal actually changed the stored params.
     */
    fun removeConfigParams(keys: Set<String>): Boolean {
        // An empty set returns before locking, and the manager is not called.
        if (keys.isEmpty()) return false
        val remaining: Map<String, String>
        val changed: Boolean
        synchronized(configParamsLock) {
            remaining = configParams - keys
            changed = remaining != configParams
            configParams = remaining
            // The manager gets the full remaining map, not the removed keys. It is called even
            // when none of the keys were present.
            configurationManager.setConfigParams(remaining)
        }
        if (changed) WildLogger.log("[Config] params removed keys=$keys remaining=${remaining.keys}", LogLevel.INFO)
        return changed
    }

    suspend fun fetchFreshConfig(): WildAdsConfig {
        return configurationManager.fetchConfig(WildAdsConfig::class.java)
    }

    /**
     * Resolves the config used by init: [prefetched] when given, otherwise a remote fetch with
     * retries, then the disk cache, and finally remote retries until the fetch succeeds or
     * fails terminally. Reports the outcome to analytics and starts the recovery loop when
     * the disk cache is served.
     */
    suspend fun resolveInitialConfig(
        playerId: String,
        prefetched: WildAdsConfig?,
        onRetryAttempt: (Throwable, Int) -> Unit,  // (error, attemptNumber)
    ): InitResolution {
        // It overwrites any value set earlier through updatePlayerId, but only locally; the
        // configuration manager is not updated here.
        this.playerId = playerId
        // The duration covers everything up to the analytics call: executor retries, cache lookup
        // and any 30-second retry waits.
        val initStartMs = System.currentTimeMillis()

        var config: WildAdsConfig
        var source: ConfigSource
        var failureCode: String? = null
        var failureMessage: String? = null
        var retryAttempts = 0

        // A prefetched config is reported as a REMOTE hit without any fetch, so its reported
        // duration is near zero.
        if (prefetched != null) {
            config = prefetched
            source = ConfigSource.REMOTE
        } else {
            try {
                config = ReliableExecutor.execute(
                    name = "Config",
                    maxAttempts = maxConfigFetchRetries,
                    maxDelayMs = 20_000L,
                    operation = { configurationManager.fetchConfig(WildAdsConfig::class.java) },
                    shouldRetry = { e, _ ->
                        onRetryAttempt(e, retryAttempts)
                        retryAttempts++
                        e is ConfigError
                    },
                )
                source = ConfigSource.REMOTE
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                failureMessage = e.message
                failureCode = configErrorCode(e)
                // The terminal check below runs only when there is no cached config. With a cache
                // present, even NotFound or DecodingError falls back to DISK_CACHE and init
                // resolves.
                val cached = configurationManager.getCachedConfig(WildAdsConfig::class.java)
                if (cached != null) {
                    config = cached
                    source = ConfigSource.DISK_CACHE
                } else {
                    // This runs only when there is no cached config. Attempts are reported as
                    // maxConfigFetchRetries.
                    val terminal = terminalFailure(e, maxConfigFetchRetries)
                    if (terminal != null) return terminal
                    // No cached fallback and not terminal: keep trying until the remote
                    // succeeds (see retryRemoteUntilResolved).
                    when (val resolution = retryRemoteUntilResolved(retryAttempts, onRetryAttempt)) {
                        is InitResolution.Failed -> return resolution
                        is InitResolution.Resolved -> {
                            config = resolution.config
                            source = ConfigSource.REMOTE
                            // The remote retry succeeded, so the init event must not carry the
                            // error from the first executor run.
                            failureCode = null
                            failureMessage = null
                        }
                    }
                }
            }
        }

        val fetchDurationMs = System.currentTimeMillis() - initStartMs
        // Must be set before startRecoveryLoop below. The loop returns at once unless
        // currentSource is DISK_CACHE.
        currentSource = source
        // Emitted once here — the Failed paths return before this, so no fetch event
        // fires for an aborted init.
        adsAnalytics.configFetch(
            mediation = config.mediation.toString(),
            playerId = playerId,
            source = source.value,
            trigger = ConfigFetchTrigger.INIT.value,
            durationMs = fetchDurationMs,
            isHit = source == ConfigSource.REMOTE,
            errorCode = failureCode,
            errorMessage = failureMessage
        )

        if (source == ConfigSource.DISK_CACHE) startRecoveryLoop()
        return InitResolution.Resolved(config)
    }

    /**
     * Only the config endpoint answering "no config for this app" ([ConfigError.NotFound]) or a
     * config that could not be parsed ([ConfigError.DecodingError]) is terminal; anything else
     * yields null. Unwraps [ReliableExecutor]'s exhaustion wrapper so a terminal failure is
     * recognised wherever it occurs.
     */
    private fun terminalFailure(e: Throwable, attemptsMade: Int): InitResolution.Failed? {
        return when (rootCauseOf(e)) {
            is ConfigError.NotFound -> InitResolution.Failed(
                reason = SdkInitFailureReason.CONFIG_NOT_FOUND,
                errorMessage = e.message ?: "config not found",
                attempts = attemptsMade
            )
            is ConfigError.DecodingError -> InitResolution.Failed(
                reason = SdkInitFailureReason.CONFIG_DECODE_ERROR,
                errorMessage = e.message ?: "config decode error",
                attempts = attemptsMade
            )
            else -> null // transient — let the retry sequence continue
        }
    }

    /** The executor's last error when [e] is its exhaustion wrapper, otherwise [e] itself. */
    private fun rootCauseOf(e: Throwable): Throwable {
        // Only one wrapping level is removed. Any other exception comes back unchanged.
        return (e as? ReliableExecutor.ExecutionError.AllAttemptsFailed)?.lastError ?: e
    }

    /**
     * Keeps retrying an init config fetch every 30 seconds until it either resolves remotely or
     * hits a terminal config answer. Each failure is reported through [onRetryAttempt], with
     * attempt numbers continuing from [attemptsMade].
     */
    private suspend fun retryRemoteUntilResolved(
        attemptsMade: Int,
        onRetryAttempt: (Throwable, Int) -> Unit,
    ): InitResolution {
        var retryCount = attemptsMade
        while (true) {
            // Waits before every fetch, including the first, because the executor's attempts have
            // just failed. The loop ends only on a remote success, a terminal answer, or
            // cancellation of the calling coroutine.
            delay(30_000L)
            try {
                return InitResolution.Resolved(
                    configurationManager.fetchConfig(WildAdsConfig::class.java),
                )
            } catch (e: Exception) {
                // The callback gets the pre-increment number and terminalFailure the
                // post-increment one. With attemptsMade = 3, the first failure is reported as
                // attempt 3, and a terminal answer there yields Failed.attempts = 4.
                onRetryAttempt(e, retryCount++)
                // A terminal config answer resolves init (Failed). A transient error simply falls
                // through to the next iteration.
                terminalFailure(e, retryCount)?.let { return it }
                WildLogger.log("[Config] init fetch retry failed; still retrying reason=${e.message}", LogLevel.WARNING)
            }
        }
    }

    /**
     * Attempts a single recovery fetch if we're currently serving from disk cache.
     *
     * No-op when serving live config or when another recovery fetch is already in flight.
     * Fires the recovery fetch on the injected `asyncScope`; on success the [currentSource]
     * flip and the [onConfigRecovered] call run together under [publishLock].
     */
    fun maybeRecover() {
        // The source is checked before taking the in-flight flag, so calls made while serving
        // REMOTE never claim the flag.
        if (currentSource != ConfigSource.DISK_CACHE) return
        if (!isRecovering.compareAndSet(false, true)) return
        asyncScope.launch {
            try {
                val started = System.currentTimeMillis()
                try {
                    val fresh = configurationManager.fetchConfig(WildAdsConfig::class.java)
                    adsAnalytics.configFetch(
                        mediation = fresh.mediation.toString(),
                        playerId = playerId,
                        source = ConfigSource.REMOTE.value,
                        trigger = ConfigFetchTrigger.RECOVERY.value,
                        durationMs = System.currentTimeMillis() - started,
                        isHit = true
                    )
                    // Analytics is reported before this block. The lock keeps this source flip and
                    // callback from interleaving with one from refresh.
                    synchronized(publishLock) {
                        currentSource = ConfigSource.REMOTE
                        onConfigRecovered?.invoke(fresh)
                    }
                } catch (e: Exception) {
                    // Stay on DISK_CACHE — isDegraded stays true.
                    WildLogger.log("[Config] recovery attempt failed; staying on the disk cache reason=${e.message}", LogLevel.WARNING)
                }
            } finally {
                // This runs on failure as well, so a failed attempt does not block later recovery
                // calls.
                isRecovering.set(false)
            }
        }
    }

    /**
     * Starts a background loop that periodically retries recovery while we're degraded,
     * doubling the delay from 30 seconds up to 5 minutes.
     * Safe to call multiple times — only the first call actually starts the loop.
     * The loop checks `currentSource == DISK_CACHE` before and after each delay, so once
     * recovery succeeds the next iteration observes REMOTE and returns cleanly.
     */
    fun startRecoveryLoop() {
        // The flag is never cleared when the loop exits. After one recovery, a later call does
        // nothing unless enterDegradedStateForDebug resets it first.
        if (!recoveryLoopStarted.compareAndSet(false, true)) return
        asyncScope.launch {
            // The delays run 30 s, 60 s, 120 s, 240 s, then stay at 300 s. maybeRecover is not
            // awaited, so a slow fetch may still be in flight at the next tick; isRecovering then
            // turns that tick into a no-op.
            var currentDelay = CONFIG_RECOVERY_INITIAL_DELAY_MS
            while (true) {
                if (currentSource != ConfigSource.DISK_CACHE) return@launch
                delay(currentDelay)
                if (currentSource != ConfigSource.DISK_CACHE) return@launch
                maybeRecover()
                currentDelay = (currentDelay * 2).coerceAtMost(CONFIG_RECOVERY_MAX_DELAY_MS)
            }
        }
    }

    /**
     * Refetches config after the player ID changed. Best-effort: on failure the prior
     * config stays active — this does not enter degraded mode.
     */
    fun refreshForPlayerChange() {
        refresh(ConfigFetchTrigger.PLAYER_CHANGE)
    }

    /**
     * Refetches config after the SDK-level config params changed ([setConfigParams]) — same
     * best-effort, non-degrading behavior as [refreshForPlayerChange]; only the analytics
     * trigger differs.
     */
    fun refreshForParamsChange() {
        refresh(ConfigFetchTrigger.PARAMS_CHANGE)
    }

    /** Shared best-effort refresh: refetch, report the fetch, then flip [currentSource] to
     *  REMOTE and publish via [onConfigRecovered] under [publishLock]. */
    private fun refresh(trigger: ConfigFetchTrigger) {
        // Drop the request if a refresh is already in flight.
        if (!isRefreshing.compareAndSet(false, true)) return
        asyncScope.launch {
            try {
                val started = System.currentTimeMillis()
                try {
                    val fresh = configurationManager.fetchConfig(WildAdsConfig::class.java)
                    adsAnalytics.configFetch(
                        mediation = fresh.mediation.toString(),
                        playerId = playerId,
                        source = ConfigSource.REMOTE.value,
                        trigger = trigger.value,
                        durationMs = System.currentTimeMillis() - started,
                        isHit = true
                    )
                    synchronized(publishLock) {
                        // A successful refresh also ends degraded mode. A running recovery loop
                        // then sees REMOTE at its next check and returns.
                        currentSource = ConfigSource.REMOTE
                        onConfigRecovered?.invoke(fresh)
                    }
                } catch (e: Exception) {
                    // Best-effort: keep the current (cached or earlier fresh) config.
                    WildLogger.log("[Config] refresh failed; keeping the current config trigger=${trigger.value} reason=${e.message}", LogLevel.WARNING)
                }
            } finally {
                isRefreshing.set(false)
            }
        }
    }

    /**
     * Flips the controller into degraded ([ConfigSource.DISK_CACHE]) state as if init had
     * fallen back to a cached config, and starts the recovery loop itself so callers don't
     * need a separate step.
     *
     * `maybeRecover` flips it back to `REMOTE` on the first successful recovery fetch.
     */
    fun enterDegradedStateForDebug() {
        currentSource = ConfigSource.DISK_CACHE
        // Reset the loop guard so this explicit call always starts a loop, even if a loop
        // was already started earlier in the session.
        recoveryLoopStarted.set(false)
        // If an earlier loop is still running because the source was already DISK_CACHE, two loops
        // now tick. isRecovering still allows only one fetch at a time.
        startRecoveryLoop()
    }

    private fun configErrorCode(e: Throwable?): String? {
        // A null error gives null, which leaves errorCode empty in analytics. An executor wrapper
        // is classified by its last error, so an exhausted NetworkError maps to "network_error".
        val err = e?.let { rootCauseOf(it) } ?: return null
        return when (err) {
            is ConfigError.NetworkError -> "network_error"
            is ConfigError.DecodingError -> "decoding_error"
            is ConfigError.NotFound -> "not_found"
            is ConfigError.NoData -> "no_data"
            is ConfigError.ApiResponseError -> "api_response_error"
            else -> "unknown_error"
        }
    }

    private companion object {
        const val CONFIG_RECOVERY_INITIAL_DELAY_MS = 30_000L
        const val CONFIG_RECOVERY_MAX_DELAY_MS = 300_000L
    }
}
