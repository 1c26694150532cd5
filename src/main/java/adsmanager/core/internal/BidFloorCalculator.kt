/*
 * Works out per-ad-type bid floors from the eCPMs of cached and shown ads. Configuration and load
 * strategy arrive through onConfigurationChanged and onLoadStrategyResolved, and each replaces a
 * volatile field that every later calculation reads. The two record methods keep per-type running
 * totals, counts and last values, persist them to the last-session store, and feed impressions
 * into a bounded history. calculateBidFloor derives a base eCPM, applies the DYNAMIC or CORRIDORS
 * algorithm, then raises the result to the percentile floor taken from that history.
 * Previous-session values and history are loaded from their stores lazily, once per type, under
 * their own locks.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.BaseEcpmCalculation
import adsmanager.core.configuration.BidFloorAlgorithm
import adsmanager.core.configuration.BidFloorConfig
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.EcpmUserFloorConfig
import adsmanager.core.configuration.PreviousSessionFallback
import adsmanager.core.configuration.WildAdsConfig

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow

/**
 * By default both stores are in memory, and the region is the default locale's country, or null
 * when that is blank.
 */
internal class BidFloorCalculator(
    private val ecpmUserFloorStore: EcpmUserFloorStore = InMemoryEcpmUserFloorStore(),
    private val lastSessionEcpmStore: LastSessionEcpmStore = InMemoryLastSessionEcpmStore(),
    private val regionProvider: () -> String? = {
        Locale.getDefault().country.takeIf { it.isNotBlank() }
    },
) : IBidFloorCalculator {

    // While this is null, AUTO resolves to LAST_CACHED_AD, because only HYBRID selects DEFAULT.
    @Volatile
    private var loadStrategy: CacheStrategy? = null
    @Volatile
    private var bidFloorConfigs: Map<AdType, ResolvedBidFloorConfig> = AdType.entries.associateWith {
        ResolvedBidFloorConfig(BidFloorConfig(enabled = false), false)
    }

    override fun onLoadStrategyResolved(strategy: CacheStrategy) { loadStrategy = strategy }

    internal fun configFor(adType: AdType): BidFloorConfig = bidFloorConfigs[adType]?.config ?: BidFloorConfig(enabled = false)

    // AUTO é resolvido pela estratégia de carregamento: HYBRID usa DEFAULT, as demais LAST_CACHED_AD.
    internal fun effectiveBaseEcpmCalculation(adType: AdType): BaseEcpmCalculation {
        val configured = configFor(adType).baseEcpmCalculation
        if (configured != BaseEcpmCalculation.AUTO) return configured
        if (loadStrategy == CacheStrategy.HYBRID) return BaseEcpmCalculation.DEFAULT
        return BaseEcpmCalculation.LAST_CACHED_AD
    }

    // The whole map is built first and then assigned once, so a reader sees either the old set of
    // configs or the new one, never a mix.
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        val overridden = newConfig.overriddenBidFloorAdTypes()
        bidFloorConfigs = AdType.entries.associateWith { type ->
            ResolvedBidFloorConfig(newConfig.bidFloorConfigFor(type), overridden.contains(type))
        }
    }

    // Each mean is derived as total divided by count, and the last value is kept separately.
    private val cachedAdEcpmTotal = ConcurrentHashMap<AdType, Double>()
    private val cachedAdEcpmCount = ConcurrentHashMap<AdType, Int>()
    private val lastCachedAdEcpm = ConcurrentHashMap<AdType, Double>()
    private val shownAdEcpmTotal = ConcurrentHashMap<AdType, Double>()
    private val shownAdEcpmCount = ConcurrentHashMap<AdType, Int>()
    private val lastShownAdEcpm = ConcurrentHashMap<AdType, Double>()

    // Returns (baseEcpm, floor), or null when the type is disabled.
    override fun calculateBidFloor(adType: AdType, numRetry: Int): Pair<Double, Double>? {
        val config = configFor(adType)
        if (!config.enabled) return null
        val (baseEcpm, floor) = when (config.algorithm) {
            BidFloorAlgorithm.DYNAMIC -> calculateBidFloorDynamic(adType, numRetry)
            BidFloorAlgorithm.CORRIDORS -> calculateBidFloorCorridors(adType, numRetry)
        }
        // The player-value floor can only raise the floor. For example, an algorithm floor of 0.5
        // and a history floor of 0.8 give 0.8. A null history floor counts as 0.
        return baseEcpm to maxOf(floor, computePlayerValueFloor(adType) ?: 0.0)
    }

    override fun recordLatestECPMCached(adType: AdType, ecpm: Double) {
        // The first merge for a type inserts 1 and the eCPM. Later merges add to the stored
        // values.
        cachedAdEcpmCount.merge(adType, 1) { a, b -> a + b }
        cachedAdEcpmTotal.merge(adType, ecpm) { a, b -> a + b }
        lastCachedAdEcpm[adType] = ecpm
        lastSessionEcpmStore.saveCached(adType, ecpm)
    }

    override fun recordLatestECPMImpression(adType: AdType, ecpm: Double) {
        shownAdEcpmCount.merge(adType, 1) { a, b -> a + b }
        shownAdEcpmTotal.merge(adType, ecpm) { a, b -> a + b }
        lastShownAdEcpm[adType] = ecpm
        // Only impressions feed the user-floor history and the cross-type last-session value.
        appendToUserFloorHistory(adType, ecpm)
        lastSessionEcpmStore.saveShown(adType, ecpm)
        lastSessionEcpmStore.saveShownAnyType(ecpm)
    }

    override fun getParams(adType: AdType) =
        BidFloorParams(configFor(adType), effectiveBaseEcpmCalculation(adType))

    override fun getDebugSnapshot(): BidFloorDebugSnapshot {
        // Cópia local de `bidFloorConfigs` para ler as flags de override de um único estado.
        val configs = bidFloorConfigs
        return BidFloorDebugSnapshot(
            region = regionProvider(),
            globalLastImpressionEcpm = lastSessionEcpmStore.loadShownAnyType() ?: 0.0,
            perAdType = AdType.entries.associateWith { adType ->
                val config = configFor(adType)
                val shownCount = shownAdEcpmCount[adType] ?: 0
                val cachedCount = cachedAdEcpmCount[adType] ?: 0
                val (lastSessionShown, lastSessionCached) = previousSessionEcpm(adType)
                BidFloorAdTypeDebug(
                    enabled = config.enabled,
                    overridden = configs[adType]?.overridden == true,
                    baseEcpmCalculation = config.baseEcpmCalculation.let { configured ->
                        val effective = effectiveBaseEcpmCalculation(adType)
                        // The label shows the resolution when it differs, e.g. "AUTO -> DEFAULT".
                        if (configured == effective) configured.toString() else "$configured -> $effective"
                    },
                    algorithm = config.algorithm.toString(),
                    previousSessionFallback = config.defaultBaseEcpmConfig.previousSessionFallback.toString(),
                    previousSessionMultiplier = config.defaultBaseEcpmConfig.previousSessionMultiplier,
                    staticFallbackEnabled = config.defaultBaseEcpmConfig.staticEcpmFallbackConfig.enabled,
                    lastImpressionEcpm = lastShownAdEcpm[adType] ?: 0.0,
                    impressionCount = shownCount,
                    meanImpressionEcpm = if (shownCount > 0) (shownAdEcpmTotal[adType] ?: 0.0) / shownCount else 0.0,
                    lastCachedEcpm = lastCachedAdEcpm[adType] ?: 0.0,
                    cachedCount = cachedCount,
                    meanCachedEcpm = if (cachedCount > 0) (cachedAdEcpmTotal[adType] ?: 0.0) / cachedCount else 0.0,
                    previousSessionShownEcpm = lastSessionShown,
                    previousSessionCachedEcpm = lastSessionCached,
                    resolvedBaseEcpm = calculateBaseEcpm(adType),
                )
            },
        )
    }

    internal fun calculateBidFloorDynamic(adType: AdType, numRetry: Int): Pair<Double, Double> {
        val params = configFor(adType).dynamicBidFloorConfig
        val gain = params.gain; val decay = params.decay; val maxRetries = params.maxRetries
        val baseEcpm = calculateBaseEcpm(adType)
        // Example: base 2.0, gain 1.2, decay 0.5, maxRetries 3. At numRetry 2 the floor is
        // 2.0*1.2*0.25 = 0.6. At numRetry 3 the floor is 0.0.
        return if (numRetry >= maxRetries) baseEcpm to 0.0
               else baseEcpm to baseEcpm * gain * decay.pow(numRetry)
    }

    internal fun calculateBidFloorCorridors(adType: AdType, numRetry: Int): Pair<Double, Double> {
        val params = configFor(adType).corridorsBidFloorConfig
        val segment = params.segment
        val corridorsMap = params.corridors
        val optimizeStartIndex = params.optimizeStartIndex
        val baseEcpm = calculateBaseEcpm(adType)
        // A segment with no corridor list yields no floor.
        val corridor = corridorsMap[segment] ?: return baseEcpm to 0.0
        // With optimizeStartIndex set, entries that are not below the base eCPM are skipped.
        // Example: corridor [5,3,1] with base 4 gives offset 1, so retry 0 uses 3.0 and retry 2
        // reaches index 3, which is at or past the size and gives floor 0.
        val startIndex = if (optimizeStartIndex) numRetry + findFirstSmallerBidFloor(corridor, baseEcpm)
                         else numRetry
        return if (startIndex >= corridor.size) baseEcpm to 0.0
               else baseEcpm to corridor[startIndex]
    }

    // Returns the index of the first value strictly below predicted, or the list size when none is
    // below it.
    private fun findFirstSmallerBidFloor(bidfloors: List<Double>, predicted: Double): Int {
        var index = bidfloors.indexOfFirst { predicted > it }
        if (index == -1) index = bidfloors.size
        return index
    }

    // region Base eCPM

    private fun calculateBaseEcpm(adType: AdType): Double {
        // A count of zero gives 0.0 instead of dividing by zero.
        val avgCached = if ((cachedAdEcpmCount[adType] ?: 0) <= 0) 0.0
            else (cachedAdEcpmTotal[adType] ?: 0.0) / (cachedAdEcpmCount[adType] ?: 1)
        val lastCached = lastCachedAdEcpm[adType] ?: 0.0
        val avgShown = if ((shownAdEcpmCount[adType] ?: 0) <= 0) 0.0
            else (shownAdEcpmTotal[adType] ?: 0.0) / (shownAdEcpmCount[adType] ?: 1)
        val lastShown = lastShownAdEcpm[adType] ?: 0.0
        return when (effectiveBaseEcpmCalculation(adType)) {
            BaseEcpmCalculation.MEAN_CACHED_ADS -> avgCached
            // AUTO nunca chega aqui (resolvido em effectiveBaseEcpmCalculation);
            // tratado como LAST_CACHED por robustez.
            BaseEcpmCalculation.AUTO,
            BaseEcpmCalculation.LAST_CACHED_AD -> lastCached
            BaseEcpmCalculation.MEAN_IMPRESSION_ADS -> avgShown
            BaseEcpmCalculation.LAST_IMPRESSION_AD -> lastShown
            BaseEcpmCalculation.DEFAULT -> resolveDefaultBaseEcpm(adType, lastShown, lastCached)
        }
    }

    // Any value of 0 or less counts as absent, so the chain goes to the next source: last shown,
    // then last cached, then previous session, then the static region value.
    private fun resolveDefaultBaseEcpm(adType: AdType, lastShown: Double, lastCached: Double): Double {
        if (lastShown > 0.0) return lastShown
        if (lastCached > 0.0) return lastCached
        val previousSession = previousSessionBaseEcpm(adType)
        if (previousSession > 0.0) return previousSession
        return staticRegionEcpm(adType)
    }

    private fun previousSessionBaseEcpm(adType: AdType): Double {
        val config = configFor(adType).defaultBaseEcpmConfig
        val source = when (config.previousSessionFallback) {
            // NONE returns before the multiplier step.
            PreviousSessionFallback.NONE -> return 0.0
            PreviousSessionFallback.LAST_IMPRESSION -> previousSessionEcpm(adType).first
            PreviousSessionFallback.LAST_CACHED -> previousSessionEcpm(adType).second
            PreviousSessionFallback.LAST_IMPRESSION_ANY_TYPE -> previousSessionAnyType()
        }
        val multiplier = config.previousSessionMultiplier
        // A multiplier of 0 or less is replaced by 1. For example, a previous value of 1.5 with
        // multiplier 0.8 gives 1.2.
        return source * if (multiplier > 0.0) multiplier else 1.0
    }

    // Memoiza os valores da sessão anterior: o lastSessionEcpmStore é lido só uma vez
    // por tipo. Guardado por previousSessionLock.
    private var previousSessionAnyTypeLoaded = false
    private var previousSessionAnyTypeShown = 0.0
    // This lock guards the maps, the set and both any-type fields above.
    private val previousSessionLock = Any()
    private val previousSessionShown = mutableMapOf<AdType, Double>()
    private val previousSessionCached = mutableMapOf<AdType, Double>()
    private val previousSessionLoaded = mutableSetOf<AdType>()

    // A null from the store is remembered as 0.0 and is never reloaded during this instance's
    // life.
    private fun previousSessionAnyType(): Double = synchronized(previousSessionLock) {
        if (!previousSessionAnyTypeLoaded) {
            previousSessionAnyTypeShown = lastSessionEcpmStore.loadShownAnyType() ?: 0.0
            previousSessionAnyTypeLoaded = true
        }
        previousSessionAnyTypeShown
    }

    private fun previousSessionEcpm(adType: AdType): Pair<Double, Double> = synchronized(previousSessionLock) {
        // add is true only on the first call for a type, so each type is read from the store once.
        if (previousSessionLoaded.add(adType)) {
            previousSessionShown[adType] = lastSessionEcpmStore.loadShown(adType) ?: 0.0
            previousSessionCached[adType] = lastSessionEcpmStore.loadCached(adType) ?: 0.0
        }
        (previousSessionShown[adType] ?: 0.0) to (previousSessionCached[adType] ?: 0.0)
    }

    private fun staticRegionEcpm(adType: AdType): Double {
        val fallback = configFor(adType).defaultBaseEcpmConfig.staticEcpmFallbackConfig
        if (!fallback.enabled) return 0.0
        // The region is uppercased before lookup. A blank or missing region, or one with no entry
        // in byRegion, falls back to defaultEcpm.
        val region = regionProvider()?.uppercase()?.takeIf { it.isNotBlank() }
        return (region?.let { fallback.byRegion[it] }) ?: fallback.defaultEcpm
    }

    // endregion

    private val ecpmHistory = mutableMapOf<AdType, MutableList<Double>>()
    // Records which types have already been read from ecpmUserFloorStore. This set and ecpmHistory
    // are guarded by historyLock.
    private val historyLoaded = mutableSetOf<AdType>()
    private val historyLock = Any()

    private fun appendToUserFloorHistory(adType: AdType, ecpm: Double) {
        val uf = configFor(adType).ecpmUserFloorConfig
        if (!uf.enabled) return
        // A listSize below 1 is treated as 1. The oldest entries are dropped first: with size 3,
        // [1,2,3] plus 4 becomes [2,3,4]. The store receives a copy of the trimmed list.
        val max = maxOf(1, uf.listSize)
        synchronized(historyLock) {
            val list = ensureLoaded(adType)
            list.add(ecpm)
            while (list.size > max) list.removeAt(0)
            ecpmUserFloorStore.save(adType, list.toList())
        }
    }

    private fun computePlayerValueFloor(adType: AdType): Double? {
        val uf = configFor(adType).ecpmUserFloorConfig
        if (!uf.enabled) return null
        // The REWARDED history is read with INTERSTITIAL's own user-floor config.
        val direct = playerValueFloorFor(adType, uf)
        // Interstitial: usa o menor entre o próprio piso e o piso de REWARDED.
        if (adType != AdType.INTERSTITIAL) return direct
        // A null from either side counts as 0.0. For example, an interstitial floor of 1.2 and no
        // rewarded floor give 0.0.
        return minOf(direct ?: 0.0, playerValueFloorFor(AdType.REWARDED, uf) ?: 0.0)
    }

    private fun playerValueFloorFor(adType: AdType, uf: EcpmUserFloorConfig): Double? {
        // The history is copied under the lock so that the floor computation runs outside it.
        val history = synchronized(historyLock) { ensureLoaded(adType).toList() }
        return EcpmUserFloorComputer.computeFloor(
            history = history,
            percentile = uf.percentile.coerceIn(0, 100) / 100.0,
            minimumSampleCount = maxOf(1, uf.minHistory),
            floorPercent = uf.minShowPercentage,
        )
    }

    // O histórico é carregado do ecpmUserFloorStore só uma vez por tipo.
    // Os chamadores seguram historyLock.
    private fun ensureLoaded(adType: AdType): MutableList<Double> {
        // After the first load, getOrPut returns the cached list. It supplies an empty list if
        // none exists.
        if (historyLoaded.add(adType)) {
            ecpmHistory[adType] = ecpmUserFloorStore.load(adType).toMutableList()
        }
        return ecpmHistory.getOrPut(adType) { mutableListOf() }
    }

    // Pairs a type's config with whether the configuration marked it as overridden.
    // getDebugSnapshot reads that flag.
    private data class ResolvedBidFloorConfig(
        val config: BidFloorConfig,
        val overridden: Boolean,
    )
}
