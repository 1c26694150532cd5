package adsmanager.core.telemetry

import adsmanager.core.analytics.CrashReportContext
import adsmanager.core.analytics.FirebaseCrashReportContext
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SdkSessionKeys
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.TelemetryConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.SystemClock
import adsmanager.core.utils.WildLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * OTLP/HTTP telemetry bridge: aggregates event counters, error counters and duration histograms
 * in memory, flushes them to the collector as OTLP metrics, and sends sampled raw error details
 * as OTLP log records.
 *
 * Series mutations run under [storeLock]; flush, persist and spool adoption are serialized by
 * [flushLock], with the POST and spool I/O running on [ioDispatcher]. A retryable flush failure
 * restores the attempted snapshot for the next flush; a rejected flush counts a dropped series.
 * With spooling enabled, unflushed series are written to [spool] and adopted once per lifetime.
 */
class OtlpAdsTelemetry(
    /** Optional reporter that receives each first-seen error. */
    private val analytics: IAnalyticsReporter?,

    /** Optional on-disk spool for unflushed series. */
    private val spool: TelemetrySpool?,

    /** Crash-report context that receives each first-seen error. */
    private val crashContext: CrashReportContext = FirebaseCrashReportContext,

    /** OTLP/HTTP collector POST seam. */
    internal val transport: TelemetryTransport = OtlpHttpTransport(),

    /** Decides the event cohort and the raw detail sampling. */
    private val sampler: TelemetrySampler = TelemetrySampler(),

    private val clock: Clock = SystemClock,
    private val scope: CoroutineScope,
    /** Blocking network + spool disk I/O dispatcher. */
    private val ioDispatcher: kotlin.coroutines.CoroutineContext = Dispatchers.IO,
) : AdsTelemetryController {

    /** Guards [counts], [histograms] and [windowStartMs]. */
    private val storeLock = Mutex()

    /**
     * Serializes flush, persist and spool adoption. Mutex is not reentrant, so the public entry
     * points take it once and call the `...Locked` variants.
     */
    private val flushLock = Mutex()

    /** Guards arming and cancelling of [flushJob] and [pendingDebounce]. */
    private val timerLock = Any()

    /**
     * Insertion order is kept, so series reach the payload in first-seen order. Guarded by
     * storeLock.
     */
    private val counts = LinkedHashMap<TelemetrySeriesKey, Long>()

    private val histograms = LinkedHashMap<TelemetrySeriesKey, TelemetryHistogram>()

    /** Error codes already reported by this instance; each code is reported once. */
    private val reportedCodes: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Set once the spool has been read back into this instance. */
    private val spoolAdopted = AtomicBoolean(false)

    /** Start of the current aggregation window; `0` when the store is empty. */
    private var windowStartMs: Long = 0L

    @Volatile
    private var identity: TelemetryIdentity? = null

    @Volatile
    private var flushJob: Job? = null

    /** Coalescing flush trigger (NOT the aggregation timer) — see [scheduleDebouncedFlush]. */
    @Volatile
    private var pendingDebounce: Job? = null

    @Volatile
    internal var config: TelemetryConfig = TelemetryConfig()

    /**
     * Event sampling decision, made lazily on the first sampled event and kept for the lifetime
     * of this instance. `null` = undecided.
     */
    @Volatile
    private var eventCohort: Boolean? = null

    /** Correlation keys attached to raw detail records ([recordDetail]). */
    @Volatile
    private var sessionKeys: SdkSessionKeys? = null

    /**
     * Null fields are omitted, so a metric carries only its sum or its histogram. Defaults are
     * always written out.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
    }

    override fun setSessionKeys(keys: SdkSessionKeys) {
        sessionKeys = keys
    }

    override fun start(identity: TelemetryIdentity) {
        // The sanitized identity is stored, while the rejected count is taken from the raw one.
        this.identity = identity.sanitized()
        val rejected = identity.rejectedTagCount()
        scope.launch {
            if (rejected > 0) {
                WildLogger.log("[Analytics] telemetry identity tags rejected count=$rejected", LogLevel.DEBUG)
            }
            adoptSpooledCounts()
        }
    }

    override fun applyConfig(config: TelemetryConfig) {
        val effective = TelemetryConfigValidator.resolve(config, analytics)
        // This compares against the interval of the config being replaced.
        val intervalChanged = effective.flushIntervalMs != this.config.flushIntervalMs
        this.config = effective
        if (!effective.enabled) {
            cancelTimer()
            return
        }
        // Disabling init events also drops init series already accumulated, which frees their
        // slots under the series cap.
        if (!effective.initEventsEnabled) scope.launch { discardInitSeries() }
        // startTimer does nothing while the loop is active. An interval change takes effect on the
        // running loop's next tick rather than restarting it.
        if (!intervalChanged && flushJob != null) return
        startTimer()
    }

    /** Drops the init counter and init duration series once init events are disabled. */
    private suspend fun discardInitSeries() {
        storeLock.withLock {
            counts.keys.removeAll { it.metric == "wildlife.ads.sdk.init" }
            histograms.keys.removeAll { it.metric == "wildlife.ads.sdk.init.duration_ms" }
        }
    }

    /**
     * OTLP/HTTP JSON metrics body: one sum metric per counter name and one histogram metric per
     * duration name, each data point carrying the identity attributes plus the series tags.
     */
    private fun buildRequest(
        identity: TelemetryIdentity,
        snapshot: TelemetrySnapshot,
    ): OtlpMetricsRequest {
        // Milliseconds are scaled to nanoseconds, so 1_700_000_000_000 ms becomes
        // 1_700_000_000_000_000_000 ns, which still fits in a Long. OTLP JSON carries 64-bit
        // integers as decimal strings.
        val start = (snapshot.windowStartMs * 1_000_000L).toString() // wall-clock → epoch nanos
        val end = (snapshot.windowEndMs * 1_000_000L).toString()
        // The identity attributes are repeated on every data point, in addition to the
        // resource-level attributes.
        val resource = listOf(
            OtlpAttribute("game_id", OtlpAnyValue(identity.gameId)),
            OtlpAttribute("sdk_environment", OtlpAnyValue(identity.sdkEnvironment)),
            OtlpAttribute("platform", OtlpAnyValue(identity.platform)),
            OtlpAttribute("sdk_version", OtlpAnyValue(identity.sdkVersion)),
        )

        // Keys that fail to decode are skipped, so their values are never sent.
        val sums = snapshot.counts.entries
            .mapNotNull { (encoded, value) ->
                val key = TelemetrySnapshot.decodeKey(encoded) ?: return@mapNotNull null
                // Pairs are grouped by metric name, so all tag variants of one name become data
                // points of a single metric.
                key.metric to OtlpNumberDataPoint(
                    attributes = resource +
                        key.tags.map { OtlpAttribute(it.key, OtlpAnyValue(it.value)) },
                    startTimeUnixNano = start,
                    timeUnixNano = end,
                    asInt = value.toString(),
                )
            }
            .groupBy({ it.first }, { it.second })
            .map { (name, points) ->
                OtlpMetric(
                    name = name,
                    sum = OtlpSum(dataPoints = points),
                )
            }

        val histograms = snapshot.histograms.entries
            .mapNotNull { (encoded, histogram) ->
                val key = TelemetrySnapshot.decodeKey(encoded) ?: return@mapNotNull null
                key.metric to OtlpHistogramDataPoint(
                    attributes = resource +
                        key.tags.map { OtlpAttribute(it.key, OtlpAnyValue(it.value)) },
                    startTimeUnixNano = start,
                    timeUnixNano = end,
                    count = histogram.count.toString(),
                    sum = histogram.sum.toDouble(),
                    bucketCounts = histogram.buckets.map { it.toString() },
                    explicitBounds = TelemetryHistogram.BOUNDS_MS.map { it.toDouble() },
                )
            }
            .groupBy({ it.first }, { it.second })
            .map { (name, points) ->
                OtlpMetric(
                    name = name,
                    unit = "ms",
                    histogram = OtlpHistogram(dataPoints = points),
                )
            }

        return OtlpMetricsRequest(
            resourceMetrics = listOf(
                OtlpResourceMetrics(
                    resource = OtlpResource(identity.resourceAttributes()),
                    scopeMetrics = listOf(OtlpScopeMetrics(metrics = sums + histograms)),
                )
            ),
        )
    }

    // ── Error code → counter + raw detail pipeline ─────────────────────────

    /**
     * Reports each error code once per instance: to the analytics reporter and crash context
     * always, and — when telemetry is enabled — as an error counter increment plus an optional
     * sampled raw detail record, followed by a debounced flush.
     */
    override fun reportError(code: TelemetryErrorCode, message: String, e: Throwable?) {
        try {
            // The dedupe happens before the enabled check. A code first reported while telemetry
            // is disabled is never counted later in this instance.
            if (!reportedCodes.add(code.name)) return
            // The message is clipped once, so the reporter, the crash context and the detail
            // record all receive the same text.
            val clippedMessage = message.take(MAX_MESSAGE_CHARS)
            analytics?.internalError(code.source, code.name, clippedMessage)
            crashContext.logError(code.name, clippedMessage)
            if (!config.enabled) return
            // Detail sampling is drawn per error, unlike the per-instance event cohort.
            val wantsDetail = config.detailEnabled && sampler.isSampledIn(config.detailSamplingRate)
            scope.launch {
                increment(
                    metric = "wildlife.ads.sdk.error",
                    tagKey = "error_code",
                    tagValue = code.name,
                )
                if (wantsDetail) recordDetail(code, clippedMessage, e)
                scheduleDebouncedFlush()
            }
        } catch (e: Throwable) {
            // Any failure is swallowed and logged, so error reporting never throws into the
            // caller.
            WildLogger.log("[Analytics] telemetry report failed reason=${e::class.java.simpleName}", LogLevel.DEBUG)
        }
    }

    // ── Analytics event → counter + optional duration histogram ───────────

    override fun countEvent(eventName: String, params: Map<String, String>) {
        try {
            if (!config.enabled) return
            val event = TelemetryEvent.forAnalyticsEvent(eventName) ?: return
            val admitted = if (event.isInitEvent) {
                config.initEventsEnabled
            } else {
                // Init events bypass sampling. Only non-init events consult or fix the cohort.
                config.eventsEnabled && isSampledInForEvents()
            }
            if (!admitted) return
            // A missing parameter becomes an empty value, so every series of an event carries the
            // same tag keys.
            val tags = event.fixedTags + event.tagParams.map { param -> event.tagFor(param, params[param] ?: "") }
            // A missing or non-numeric duration still counts the event but records no histogram
            // value.
            val durationMs = event.durationParam?.let { params[it] }?.toLongOrNull()
            scope.launch {
                increment(TelemetrySeriesKey(event.metric, tags))
                val durationMetric = event.durationMetric
                if (durationMs != null && durationMetric != null) {
                    record(TelemetrySeriesKey(durationMetric, tags), durationMs)
                }
                // Init events trigger no debounced flush. They leave with the timer, a background
                // transition or a later trigger.
                if (!event.isInitEvent) scheduleDebouncedFlush()
            }
        } catch (e: Throwable) {
            WildLogger.log("[Analytics] telemetry event failed reason=${e::class.java.simpleName}", LogLevel.DEBUG)
        }
    }

    private fun isSampledInForEvents(): Boolean {
        // The first decision sticks, even if eventSamplingRate changes later.
        eventCohort?.let { return it }
        val sampledIn = sampler.isSampledIn(config.eventSamplingRate)
        eventCohort = sampledIn
        return sampledIn
    }

    // ── Lifecycle transitions ──────────────────────────────────────────────

    override fun onBackground() {
        cancelTimer()
        scope.launch {
            // Persisting before flushing puts the series on disk before the network attempt. Flush
            // then reads the spool back and clears it only on delivery.
            persist()
            flush()
        }
    }

    override fun onForeground() {
        if (config.enabled) startTimer()
    }

    // ── Bounded in-memory series accumulation ─────────────────────────────

    internal suspend fun increment(metric: String, tagKey: String, tagValue: String) {
        increment(TelemetrySeriesKey.of(metric, tagKey, TelemetryTags.value(tagValue)))
    }

    private suspend fun increment(key: TelemetrySeriesKey) {
        storeLock.withLock {
            // The window starts at the first write into an empty store.
            if (windowStartMs == 0L) windowStartMs = clock.nowMs()
            val current = counts[key]
            // The cap covers counters and histograms together. Existing series keep counting past
            // the cap, and only new keys are refused.
            if (current == null && seriesCountLocked() >= config.maxSeriesPerSession) {
                bumpSeriesCapLocked()
            } else {
                counts[key] = (current ?: 0L) + 1L
            }
        }
    }

    internal suspend fun storeSizeForTest(): Int = storeLock.withLock { seriesCountLocked() }

    private fun seriesCountLocked(): Int = counts.size + histograms.size

    /** Counts one drop of a new series refused by the per-session series cap. */
    private fun bumpSeriesCapLocked() {
        val key = TelemetrySeriesKey.of(
            "wildlife.ads.sdk.error.dropped",
            "reason",
            TelemetryTags.value("SERIES_CAP"),
        )
        // The cap-drop counter is written without checking the cap, so the store can hold one
        // series beyond maxSeriesPerSession.
        counts[key] = (counts[key] ?: 0L) + 1L
    }

    private suspend fun record(key: TelemetrySeriesKey, value: Long) {
        storeLock.withLock {
            if (windowStartMs == 0L) windowStartMs = clock.nowMs()
            val histogram = histograms[key]
            if (histogram == null && seriesCountLocked() >= config.maxSeriesPerSession) {
                bumpSeriesCapLocked()
            } else {
                histograms[key] = (histogram ?: TelemetryHistogram.EMPTY).record(value)
            }
        }
    }

    /**
     * Raw detail pipeline — ONE attribute-rich, log-shaped record per sampled error, POSTed
     * straight to the collector as an OTLP log. Failures are only logged, never thrown or retried.
     */
    private fun recordDetail(code: TelemetryErrorCode, message: String, e: Throwable?) {
        // Without an identity, detail records are dropped rather than queued.
        val id = identity ?: return
        // Only frame lines starting with "at " are kept, so the exception message and any "Caused
        // by" headers are dropped before clipping.
        val stack = e?.stackTraceToString()?.lineSequence()
            ?.filter { it.trimStart().startsWith("at ") }
            ?.joinToString("\n")
            ?.take(MAX_STACK_CHARS)
        scope.launch {
            // The timestamp is taken when the launched coroutine runs, not at the report call.
            val timeNano = (clock.nowMs() * 1_000_000L).toString()
            val attributes = buildList {
                // Tag values go through TelemetryTags.value. The identity fields were already
                // sanitized in start.
                add(OtlpAttribute("error_code", OtlpAnyValue(TelemetryTags.value(code.name))))
                add(OtlpAttribute("error_source", OtlpAnyValue(TelemetryTags.value(code.source))))
                add(OtlpAttribute("game_id", OtlpAnyValue(id.gameId)))
                add(OtlpAttribute("sdk_environment", OtlpAnyValue(id.sdkEnvironment)))
                add(OtlpAttribute("platform", OtlpAnyValue(id.platform)))
                add(OtlpAttribute("sdk_version", OtlpAnyValue(id.sdkVersion)))
                sessionKeys?.let { keys ->
                    add(OtlpAttribute("runtime_id", OtlpAnyValue(TelemetryTags.value(keys.runtimeId))))
                    add(OtlpAttribute("user_id", OtlpAnyValue(TelemetryTags.value(keys.userId))))
                    add(OtlpAttribute("fiu", OtlpAnyValue(TelemetryTags.value(keys.firstInstallId))))
                    add(OtlpAttribute("webview_version", OtlpAnyValue(TelemetryTags.value(keys.webViewVersion))))
                }
                if (stack != null) add(OtlpAttribute("error.stack", OtlpAnyValue(stack)))
            }
            val record = OtlpLogRecord(
                timeUnixNano = timeNano,
                observedTimeUnixNano = timeNano,
                body = OtlpAnyValue(message),
                attributes = attributes,
            )
            val request = OtlpLogsRequest(
                resourceLogs = listOf(
                    OtlpResourceLogs(
                        resource = OtlpResource(id.resourceAttributes()),
                        scopeLogs = listOf(OtlpScopeLogs(logRecords = listOf(record))),
                    )
                )
            )
            val payload = try {
                json.encodeToString(OtlpLogsRequest.serializer(), request)
            } catch (encode: Throwable) {
                WildLogger.log("[Analytics] telemetry detail encode failed reason=${encode::class.java.simpleName}", LogLevel.DEBUG)
                return@launch
            }
            // The detail POST is attempted once, whatever the result.
            val result = withContext(ioDispatcher) {
                transport.postLogs(config.collectorUrl, payload)
            }
            if (result is TelemetryExportResult.Delivered) {
                WildLogger.log("[Analytics] telemetry detail sent error_code=${code.name}", LogLevel.DEBUG)
            } else {
                WildLogger.log("[Analytics] telemetry detail not delivered error_code=${code.name}", LogLevel.DEBUG)
            }
        }
    }

    /**
     * Coalescing flush trigger (NOT the aggregation timer): arms one flush [DEBOUNCE_MS] after
     * the FIRST trigger of a burst; later triggers do not reset it. A failed flush persists.
     */
    private suspend fun scheduleDebouncedFlush() {
        // The block never suspends, because launch returns immediately, so holding a monitor here
        // is allowed.
        synchronized(timerLock) {
            // Only the first trigger of a burst arms a flush. Triggers arriving during the delay
            // ride along with it and do not postpone it.
            if (pendingDebounce?.isActive == true) return
            pendingDebounce = scope.launch {
                delay(DEBOUNCE_MS)
                val delivered = flush()
                // A failed debounced flush moves the series to the spool when spooling is enabled.
                if (!delivered) persist()
            }
        }
    }

    // ── Guarded timer (one loop, restart-on-foreground) ────────────────────

    /**
     * Starts the ONE aggregation loop, only while the config enables collection. Guarded by
     * [timerLock] so concurrent callers never each spawn a loop.
     */
    internal fun startTimer() {
        synchronized(timerLock) {
            if (!config.enabled) return
            if (flushJob?.isActive == true) return
            flushJob = scope.launch {
                while (isActive) {
                    // Re-read each tick so an interval change re-paces the same loop.
                    delay(config.flushIntervalMs)
                    // NonCancellable lets a cancelTimer during a tick finish the flush or persist.
                    // Otherwise the store is emptied by snapshotLocked, the POST is cancelled, and
                    // the snapshot is never restored.
                    withContext(NonCancellable) {
                        if (!flush()) persist()
                    }
                }
            }
        }
    }

    private fun cancelTimer() {
        synchronized(timerLock) {
            flushJob?.cancel()
            flushJob = null
        }
    }

    // ── Flush: POST counts + histograms as one OTLP resource ───────────────

    /** Returns `true` when there was nothing to send or the collector accepted the payload. */
    internal suspend fun flush(): Boolean = flushLock.withLock { flushLocked() }

    private suspend fun flushLocked(): Boolean {
        // Before start there is no identity, so flush returns false and the timer and debounce
        // callers persist instead.
        val id = identity ?: return false
        if (!config.enabled) return false
        // The config is captured once, so a concurrent applyConfig cannot switch the collector URL
        // or the spool mid-flush.
        val activeConfig = config
        val activeSpool = spoolIfEnabled(activeConfig)
        // Adopting first moves any spooled series into the store, so they go out in this snapshot.
        adoptSpooledCountsLocked()
        val current = storeLock.withLock { snapshotLocked() }

        val spooled = withContext(ioDispatcher) { activeSpool?.read() }
        val snapshot = TelemetrySnapshot.merge(spooled, current) ?: return true
        val payload = try {
            json.encodeToString(
                OtlpMetricsRequest.serializer(),
                buildRequest(id, snapshot),
            )
        } catch (e: Throwable) {
            WildLogger.log("[Analytics] telemetry encode failed reason=${e::class.java.simpleName}", LogLevel.DEBUG)
            // Keep the attempted series for the next flush.
            if (current == null) return false
            storeLock.withLock { restoreLocked(current) }
            return false
        }
        val result = withContext(ioDispatcher) { transport.postMetrics(activeConfig.collectorUrl, payload) }
        return when (result) {
            is TelemetryExportResult.Delivered -> {
                // The spool is cleared only after the collector accepts the merged payload.
                withContext(ioDispatcher) { activeSpool?.clear() }
                WildLogger.log("[Analytics] telemetry flushed series=${snapshot.counts.size + snapshot.histograms.size}", LogLevel.DEBUG)
                true
            }
            is TelemetryExportResult.Retryable -> {
                // Transient collector failure: restore the exact attempted snapshot for the next flush.
                if (current == null) return false
                storeLock.withLock { restoreLocked(current) }
                false
            }
            is TelemetryExportResult.Rejected -> {
                // Permanent rejection: resending would fail again, so count the drop instead.
                increment(
                    metric = "wildlife.ads.sdk.error.dropped",
                    tagKey = "reason",
                    tagValue = "FLUSH_FAILED_PERMANENTLY",
                )
                // A rejection also clears the spool, so spooled content sent in this payload is
                // dropped and counted as one drop per rejected flush.
                withContext(ioDispatcher) { activeSpool?.clear() }
                false
            }
        }
    }

    /** Moves the store into a snapshot and empties it; `null` when there is nothing to send. */
    private fun snapshotLocked(): TelemetrySnapshot? {
        // A null here, combined with an empty spool, makes flushLocked return true with nothing
        // posted.
        if (counts.isEmpty() && histograms.isEmpty()) return null
        // If the store is non-empty but has no window start, the window collapses to zero length
        // at now.
        val start = if (windowStartMs == 0L) clock.nowMs() else windowStartMs
        val end = clock.nowMs()
        val snapshot = TelemetrySnapshot(
            windowStartMs = start,
            windowEndMs = end,
            counts = counts.entries.associate { (key, value) -> TelemetrySnapshot.encodeKey(key) to value },
            histograms = histograms.entries.associate { (key, value) -> TelemetrySnapshot.encodeKey(key) to value },
        )
        counts.clear()
        histograms.clear()
        windowStartMs = 0L
        return snapshot
    }

    /** Adds a snapshot back into the store, keeping the earliest window start. */
    private fun restoreLocked(snapshot: TelemetrySnapshot) {
        for ((encoded, value) in snapshot.counts) {
            val key = TelemetrySnapshot.decodeKey(encoded) ?: continue
            counts[key] = (counts[key] ?: 0L) + value
        }
        for ((encoded, value) in snapshot.histograms) {
            val key = TelemetrySnapshot.decodeKey(encoded) ?: continue
            // Histograms are combined with plus, while counters above are summed.
            histograms[key] = histograms[key]?.plus(value) ?: value
        }
        // The earliest window start is kept, so a restored window still covers the time of the
        // failed attempt.
        windowStartMs = if (windowStartMs == 0L) {
            snapshot.windowStartMs
        } else {
            minOf(windowStartMs, snapshot.windowStartMs)
        }
    }

    // ── Persistence: bounded file spool ────────────────────────────────────

    /** Moves the in-memory series into the spool, merged with what it already holds. */
    internal suspend fun persist() = flushLock.withLock { persistLocked() }

    private fun spoolIfEnabled(config: TelemetryConfig): TelemetrySpool? =
        if (config.spoolEnabled) spool else null

    private suspend fun persistLocked() {
        // Without an enabled spool, persist does nothing and the series stay in memory.
        val activeSpool = spoolIfEnabled(config) ?: return
        adoptSpooledCountsLocked()
        // With nothing in memory, the spool is neither read nor rewritten.
        val current = storeLock.withLock { snapshotLocked() } ?: return
        val existing = withContext(ioDispatcher) { activeSpool.read() }
        val merged = TelemetrySnapshot.merge(existing, current)
            ?: return
        val stored = withContext(ioDispatcher) { activeSpool.write(merged) }
        // A false result means the spool refused the merged snapshot. What it held before is left
        // as it was.
        if (stored) return
        // The spool refused the write: keep the series in memory and count the refusal.
        storeLock.withLock { restoreLocked(current) }
        // This runs after storeLock is released because increment takes storeLock itself, and
        // Mutex is not reentrant.
        increment(
            metric = "wildlife.ads.sdk.error.dropped",
            tagKey = "reason",
            tagValue = "SPOOL_FULL",
        )
    }

    /**
     * Reads the spool back into the store once per lifetime. The spool is cleared right after
     * reading so its content is counted once; content older than the configured maximum age is
     * replaced by one dropped-series count.
     */
    internal suspend fun adoptSpooledCounts() = flushLock.withLock { adoptSpooledCountsLocked() }

    private suspend fun adoptSpooledCountsLocked() {
        val activeSpool = spoolIfEnabled(config) ?: return
        // The flag flips before the spool is read, so adoption is attempted once per instance,
        // even if the spool was empty or the read came back null at that moment.
        if (!spoolAdopted.compareAndSet(false, true)) return // once per lifetime
        val stored = withContext(ioDispatcher) { activeSpool.read() } ?: return
        // The spool is cleared before the series are restored. From here until the next persist,
        // the adopted series exist only in memory.
        withContext(ioDispatcher) { activeSpool.clear() }
        // MILLIS_PER_HOUR is a Double, so the age is fractional. For example, 90 minutes gives 1.5
        // hours, which is already past a limit of 1.
        val ageHours = (clock.nowMs() - stored.windowEndMs) / MILLIS_PER_HOUR
        if (ageHours > config.spoolMaxAgeHours) {
            // Only counter values are summed into the drop count. Expired histograms are discarded
            // without being counted.
            val lostCount = stored.counts.values.sum()
            storeLock.withLock {
                if (windowStartMs == 0L) windowStartMs = clock.nowMs()
                val key = TelemetrySeriesKey.of(
                    "wildlife.ads.sdk.error.dropped",
                    "reason",
                    TelemetryTags.value("SPOOL_EXPIRED"),
                )
                counts[key] = (counts[key] ?: 0L) + lostCount
            }
            return
        }
        storeLock.withLock { restoreLocked(stored) }
    }

    companion object {
        /** Time between the first trigger and the debounced flush it arms. */
        private const val DEBOUNCE_MS = 5_000L
        /**
         * A Double, so the division yields fractional hours.
         */
        private const val MILLIS_PER_HOUR = 3_600_000.0

        /** Size caps for reported error messages and detail stack traces. */
        const val MAX_MESSAGE_CHARS = 512
        /**
         * 2 * 1024 = 2048 characters.
         */
        const val MAX_STACK_CHARS = 2 * 1024
    }
}
