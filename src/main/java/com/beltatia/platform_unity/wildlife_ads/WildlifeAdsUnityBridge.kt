/*
 * Exposes a static surface that Unity code calls to drive a WildlifeAdsManager, translating
 * between flat arguments (parallel key/value arrays, int codes, pipe- and newline-delimited
 * strings) and the SDK's typed API. The singleton holds the shared state: the manager reference, a
 * readiness flag set only by the SDK's init completion, and pending fields that capture setter
 * calls made before the manager exists. initialize() must run first. It builds the manager,
 * replays the pending values, then starts SDK init; until then each call is staged, dropped or
 * answered with a default. Show calls report results through caller callbacks, with enums and
 * errors encoded as ints and ad info lists as delimited text.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.WildLogger

import com.unity3d.player.UnityPlayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object WildlifeAdsUnityBridge {

    /**
     * Null until initialize() constructs it, and nothing here sets it back to null. Non-null
     * therefore means initialize() got past the activity check, not that the SDK has finished
     * starting. Setters key off this field, while most show and query methods key off
     * isInitialized.
     */
    private var wildlifeAdsManager: WildlifeAdsManager? = null
    /**
     * Kept from initialize() so notifyDisplayFailedBeforeInit can still reach the delegate's
     * display-failed hook. It is only set once initialize() passes the activity check, so a show
     * before that reports only through its own callback.
     */
    private var adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback? = null
    /**
     * Becomes true only inside the SDK's initialize completion. Between manager construction and
     * that completion, gated methods still return defaults or report "SDK not initialized".
     */
    private var isInitialized = false

    // Setter calls made before the manager exists are stored here and
    // replayed in initialize() once the manager has been constructed.

    // setMetadata args, kept raw and applied later through applyMetadata.
    private data class PendingMetadata(
        val payingUser: Boolean,
        val iapTotalSpendUsdCents: Int,
        val playerFunnelStep: String?,
        val playerCreationDate: String?,
        val segmentName: String?,
        val customValues: String?,
        val playerSegment: String?,
    )

    /**
     * Only the most recent pre-init setMetadata call is kept; fields are not merged across calls.
     */
    private var pendingMetadata: PendingMetadata? = null
    /**
     * Null means no consent call is staged, so nothing is sent at init; the last pre-init value
     * wins.
     */
    private var pendingConsent: Boolean? = null

    // Repeat calls before init are merged into a single map: later values
    // overwrite earlier ones for duplicate keys.
    private var pendingCustomEventParams: Map<String, String>? = null

    /**
     * Each pre-init setExcludedEventParams replaces this outright rather than merging. An empty
     * set is still staged and replayed, unlike null.
     */
    private var pendingExcludedEventParams: Set<String>? = null

    // Same shape as pendingCustomEventParams: a single merged map, later
    // values overwrite earlier ones per key.
    private var pendingConfigParams: Map<String, String>? = null

    /**
     * Union of all pre-init setCreativeIds arrays, in first-seen order with duplicates collapsed.
     * After init, each call instead passes only its own array.
     */
    private val pendingCreativeIds = mutableSetOf<String>()
    /**
     * Any number of pre-init startCachingVideoAds calls leads to a single replay.
     */
    private var pendingStartCachingVideoAds = false

    // Dedicated UTC formatter for metadata date parsing. SimpleDateFormat is not
    // thread-safe, so all callers of this instance must go through
    // parseIso8601Metadata.
    private val iso8601MetadataFormatter: SimpleDateFormat by lazy {
        // The trailing 'Z' is matched as literal text, not as a zone, which is why the zone is
        // pinned to UTC. An input ending in an offset such as +02:00 fails to parse and becomes
        // null.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    /**
     * completionCallback runs immediately on either early exit; otherwise it runs from the SDK
     * completion, where isInitialized flips to true.
     */
    @JvmStatic
    fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        adCached: IAdsDelegateCallbacks.AdCachedCallback?,            // [0]
        adClicked: IAdsDelegateCallbacks.AdClickedCallback?,          // [1]
        adClosed: IAdsDelegateCallbacks.AdClosedCallback?,            // [2]
        adDisplayed: IAdsDelegateCallbacks.AdDisplayedCallback?,      // [3]
        adDisplayFailed: IAdsDelegateCallbacks.AdDisplayFailedCallback?, // [4]
        adRewarded: IAdsDelegateCallbacks.AdRewardedCallback?,        // [5]
        adImpression: IAdsDelegateCallbacks.AdImpressionCallback?,    // [6]
        bannerAdShown: IAdsDelegateCallbacks.BannerAdShownCallback?,  // [7]
        bannerAdResized: IAdsDelegateCallbacks.BannerAdResizedCallback?, // [8]
        evaluateDisplayAttempt: IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback?, // [9]
        completionCallback: Runnable,  // [10]
    ) {
        WildLogger.log("[Bridge] initialize project=$projectId environment=$environment", LogLevel.DEBUG)
        // The guard checks the manager rather than isInitialized. A second call while the first is
        // still in progress therefore returns at once, and its completionCallback runs before the
        // SDK is ready.
        if (wildlifeAdsManager != null) {
            WildLogger.log("[Bridge] initialize ignored; already initialized or initializing", LogLevel.WARNING)
            completionCallback.run()
            return
        }

        // With no activity, the method exits without building a manager and leaves staged values
        // in place, so a later initialize() can try again with them.
        val activity = UnityPlayer.currentActivity
        if (activity == null) {
            WildLogger.log("[Bridge] Unity activity is null", LogLevel.ERROR)
            completionCallback.run()
            return
        }

        adDisplayFailedCallback = adDisplayFailed

        // The Unity callbacks are wrapped once here and handed to the SDK as its delegate; the
        // bridge itself keeps only adDisplayFailedCallback.
        val adsCallbacks = UnityAdsDelegate(
            adCached, adClicked, adClosed, adDisplayed,
            adDisplayFailed, adRewarded, adImpression,
            bannerAdShown, bannerAdResized, evaluateDisplayAttempt,
        )

        // Constructed before the replay so the staged values have a target, and before its
        // initialize() so the SDK starts with them already applied.
        wildlifeAdsManager = WildlifeAdsManager(activity)

        // Replay setter calls made before the manager was constructed
        // (see the pending declarations above).
        pendingMetadata?.let { pm ->
            wildlifeAdsManager!!.metadata?.let { applyMetadata(pm, it) }
        }
        // Cleared even when the manager exposes no metadata object, in which case the staged
        // metadata is discarded.
        pendingMetadata = null

        pendingConsent?.let { wildlifeAdsManager?.setUserConsent(it) }
        pendingConsent = null

        pendingCustomEventParams?.let { wildlifeAdsManager?.setCustomEventParams(it) }
        pendingCustomEventParams = null

        pendingExcludedEventParams?.let { wildlifeAdsManager?.setExcludedEventParams(it) }
        pendingExcludedEventParams = null

        pendingConfigParams?.let { wildlifeAdsManager?.setConfigParams(it) }
        pendingConfigParams = null

        if (pendingCreativeIds.isNotEmpty()) {
            // toList() makes a new list before clear() empties the set, so the manager gets a list
            // separate from the set being emptied.
            wildlifeAdsManager?.setCreativeIds(pendingCreativeIds.toList())
            pendingCreativeIds.clear()
        }
        if (pendingStartCachingVideoAds) {
            wildlifeAdsManager?.startCachingVideoAds()
            pendingStartCachingVideoAds = false
        }

        // This completion lambda is the only place isInitialized is set; if the SDK never calls
        // it, gated methods keep returning defaults.
        wildlifeAdsManager?.initialize(
            projectId = projectId,
            environment = environment,
            playerId = playerId,
            activity = activity,
            delegate = adsCallbacks,
            completion = {
                WildLogger.log("[Bridge] initialization complete", LogLevel.INFO)
                isInitialized = true
                completionCallback.run()
            },
        )
    }

    @JvmStatic
    fun updatePlayerId(playerId: String?) {
        // Unlike the setters, a player id change before init is dropped rather than staged; the id
        // passed to initialize() is the one used.
        if (!isInitialized) return
        WildLogger.log("[Bridge] updatePlayerId", LogLevel.DEBUG)
        wildlifeAdsManager?.updatePlayerId(playerId)
    }

    @JvmStatic
    fun setUserConsent(hasConsent: Boolean) {
        WildLogger.log("[Bridge] setUserConsent has_consent=$hasConsent", LogLevel.DEBUG)
        // Copied to a local because a mutable property cannot be smart-cast after a null check;
        // the check and the call then use the same reference.
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setUserConsent(hasConsent)
        } else {
            pendingConsent = hasConsent
        }
    }

    @JvmStatic
    fun setCreativeIds(creativeIds: Array<String>) {
        WildLogger.log("[Bridge] setCreativeIds count=${creativeIds.size}", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setCreativeIds(creativeIds.toList())
        } else {
            // Because this adds onto a set, calling with [a, b] and then [b, c] before init
            // replays [a, b, c].
            pendingCreativeIds.addAll(creativeIds)
        }
    }

    @JvmStatic
    fun startCachingVideoAds() {
        WildLogger.log("[Bridge] startCachingVideoAds", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.startCachingVideoAds()
        } else {
            pendingStartCachingVideoAds = true
        }
    }

    // Fields: paying_user, iap_total_spend_usd_cents, player_funnel_step,
    //         player_creation_date, segment_name, custom_values, player_segment.
    @JvmStatic
    fun setMetadata(
        payingUser: Boolean,
        iapTotalSpendUsdCents: Int,
        playerFunnelStep: String?,
        playerCreationDate: String?,
        segmentName: String?,
        customValues: String?,
        playerSegment: String?,
    ) {
        // Only payingUser is written to the log; the other fields are not.
        WildLogger.log("[Bridge] setMetadata paying_user=$payingUser", LogLevel.DEBUG)

        // The args are bundled the same way whether applied now or staged, so both paths end in
        // applyMetadata.
        val pending = PendingMetadata(
            payingUser,
            iapTotalSpendUsdCents,
            playerFunnelStep,
            playerCreationDate,
            segmentName,
            customValues,
            playerSegment,
        )

        // Without a metadata object yet, stash the args for initialize() to replay.
        val metadata = wildlifeAdsManager?.metadata
        // A manager without a metadata object is treated like no manager, and the args are staged.
        // Replay happens only once, in initialize(), so args staged after that point wait for a
        // later call that finds metadata.
        if (metadata == null) {
            pendingMetadata = pending
            return
        }

        applyMetadata(pending, metadata)
    }

    /**
     * Every built-in field is written on each call, so a later setMetadata with an empty
     * segmentName clears a name set earlier.
     */
    private fun applyMetadata(pending: PendingMetadata, metadata: IWildAdsMetadata) {
        metadata.payingUser = pending.payingUser
        metadata.iapTotalSpendUSDCents = pending.iapTotalSpendUsdCents
        // Only propagate non-empty values so the field stays null when the
        // caller omits it.
        metadata.playerFunnelStep = pending.playerFunnelStep?.takeIf { it.isNotEmpty() }
        // Lenient parsing: unparseable → null. Empty/null → null.
        metadata.playerCreationDate = pending.playerCreationDate?.takeIf { it.isNotEmpty() }
            ?.let { parseIso8601Metadata(it) }
        metadata.segmentName = pending.segmentName?.takeIf { it.isNotEmpty() }

        // Always replaced by the parsed map; null or empty input sets an empty map rather than
        // keeping the old segment.
        metadata.playerSegment = parsePlayerSegment(pending.playerSegment)
        metadata.removeAll()

        // Built-in slots are always updated (even to null) above; removeAll() then
        // clears any previously-set custom values. Only re-populate when
        // explicitly provided.
        if (!pending.customValues.isNullOrEmpty()) {
            // customValues is smart-cast to String here because isNullOrEmpty's contract tells the
            // compiler it is non-null when the check is false.
            applyCustomValues(pending.customValues, metadata)
        }
    }

    // Decodes the player_segment string: '\n'-separated "key|value" lines
    // with escaped keys and values. Empty input resolves to an empty map.
    private fun parsePlayerSegment(serialized: String?): Map<String, String> {
        if (serialized.isNullOrEmpty()) return emptyMap()

        val result = mutableMapOf<String, String>()
        // Input with the two lines tier|gold and country|br yields tier→gold and country→br. A
        // duplicate key later in the string overwrites the earlier one.
        for (line in serialized.split("\n")) {
            if (line.isEmpty()) continue
            val parts = splitOnUnescapedPipes(line)
            // Lines with a single field or with extra unescaped pipes, such as a|b|c, are skipped
            // without error.
            if (parts.size != 2) continue
            // Splitting keeps escapes intact and each field is unescaped afterwards, so the line
            // a\|b|c gives key a|b and value c.
            result[parts[0].unescapeWireValue()] = parts[1].unescapeWireValue()
        }
        return result
    }

    /**
     * Any parse exception becomes null, so callers see only a Date or nothing. Trailing text after
     * a full match is not rejected, because DateFormat.parse(String) reads from the start and may
     * stop before the end of the text.
     */
    private fun parseIso8601Metadata(value: String): Date? =
        runCatching { iso8601MetadataFormatter.parse(value) }.getOrNull()

    // custom_values holds "type|key|value" lines, '\n'-delimited, with
    // pipe-escaped keys and values.
    //
    // Dispatch is typed: b=bool, d=double, i=int, s=string, t=date (ISO).
    // Unknown type chars and unparseable numeric/date values are skipped
    // rather than throwing, so a bad entry can't abort the rest of the
    // metadata apply.
    private fun applyCustomValues(serialized: String, metadata: IWildAdsMetadata) {
        // Each entry is handled on its own; a skipped or unparseable entry leaves the earlier and
        // later ones unaffected.
        for (entry in serialized.split("\n")) {
            if (entry.isEmpty()) continue
            val parts = splitOnUnescapedPipes(entry)
            // Only exactly three fields count. An escaped pipe in the value, as in s|k|x\|y, stays
            // inside the third field.
            if (parts.size != 3) continue
            // Only the first character of the type field is read, and it is not unescaped, so
            // "bool" acts like "b"; an empty type field skips the entry.
            val type = parts[0].firstOrNull() ?: continue
            val key = parts[1].unescapeWireValue()
            val value = parts[2].unescapeWireValue()
            // b|vip|true sets true, while b|vip|1 sets false, since anything other than exactly
            // "true" is false. i|lvl|12 sets 12, but i|lvl|12.5 is dropped. An unlisted type char
            // such as x matches no branch and is ignored.
            when (type) {
                'b' -> metadata.setBool(value == "true", key)
                'd' -> value.toDoubleOrNull()?.let { metadata.setDouble(it, key) }
                'i' -> value.toIntOrNull()?.let { metadata.setInt(it, key) }
                's' -> metadata.set(value, key)
                't' -> parseIso8601Metadata(value)?.let { metadata.setDate(it, key) }
            }
        }
    }

    // Splits a line on '|' characters that are not escaped by a backslash.
    // Escape sequences are kept as they are for unescapeWireValue.
    private fun splitOnUnescapedPipes(serialized: String): List<String> {
        // Scans the line once, tracking whether the previous character was an unescaped backslash.
        val fields = mutableListOf<String>()
        val sb = StringBuilder()
        var escaping = false
        for (ch in serialized) {
            when {
                // The backslash and the escaped character are both re-emitted so unescapeWireValue
                // later sees the same sequence; an escaped pipe therefore never splits a field.
                escaping -> { sb.append('\\').append(ch); escaping = false }
                ch == '\\' -> escaping = true
                ch == '|' -> { fields.add(sb.toString()); sb.setLength(0) }
                else -> sb.append(ch)
            }
        }
        // The last field is always added, so an empty line yields one empty field and "x|" yields
        // "x" and "". A lone trailing backslash is dropped, because escaping is still pending when
        // the loop ends.
        fields.add(sb.toString())
        return fields
    }

    private fun String.unescapeWireValue(): String {
        // The input length is a safe capacity, because unescaping never makes the text longer.
        val sb = StringBuilder(length)
        var escaping = false
        for (ch in this) {
            when {
                escaping -> {
                    // \\ becomes \, \| becomes |, and \n becomes a newline; any other escape, such
                    // as \t, is kept as its two characters.
                    when (ch) {
                        '\\' -> sb.append('\\')
                        '|' -> sb.append('|')
                        'n' -> sb.append('\n')
                        else -> sb.append('\\').append(ch)
                    }
                    escaping = false
                }
                ch == '\\' -> escaping = true
                else -> sb.append(ch)
            }
        }
        // A lone trailing backslash is dropped here as well, since the pending escape is never
        // written.
        return sb.toString()
    }

    // Pairs parallel keys[] / values[] arrays into a map, capped at count;
    // entries with an empty key are skipped.
    private fun zipParams(
        keys: Array<String>?,
        values: Array<String>?,
        count: Int,
    ): Map<String, String> {
        // A null array or a non-positive count gives an empty map, so a count of 0 means no params
        // even when the arrays have items.
        if (keys == null || values == null || count <= 0) return emptyMap()
        // With keys [a, "", c], values [1, 2] and count 5, cap is 2 and the empty key at index 1
        // is skipped, leaving {a=1}.
        val cap = minOf(count, keys.size, values.size)
        // A LinkedHashMap keeps caller order; a repeated key keeps its first position but takes
        // the later value.
        val map = LinkedHashMap<String, String>(cap)
        for (i in 0 until cap) {
            if (keys[i].isEmpty()) continue
            map[keys[i]] = values[i]
        }
        return map
    }

    @JvmStatic
    fun setCustomEventParams(
        keys: Array<String>,
        values: Array<String>,
        count: Int,
    ) {
        // An empty map is still forwarded or merged here, unlike in setConfigParams, which returns
        // early on empty.
        val map = zipParams(keys, values, count)
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setCustomEventParams(map)
        } else {
            // The + operator builds a new map in which right-hand values win: staged {a=1} plus
            // {a=2, b=3} becomes {a=2, b=3}.
            pendingCustomEventParams = (pendingCustomEventParams ?: emptyMap()) + map
        }
    }

    @JvmStatic
    fun clearCustomEventParams() {
        // Drop any staged params so they aren't replayed at initialization.
        pendingCustomEventParams = null

        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.clearCustomEventParams()
        }
    }

    @JvmStatic
    fun trackAppEvent(
        eventName: String,
        keys: Array<String>,
        values: Array<String>,
        count: Int,
    ) {
        // Events sent before the manager exists are dropped, not staged, and nothing is logged.
        wildlifeAdsManager?.trackAppEvent(eventName, zipParams(keys, values, count))
    }

    @JvmStatic
    fun logCustomImpression(
        source: String,
        adType: String,
        placement: String,
        providerPlacementId: String,
        isRevenueRawData: Boolean,
        revenue: Double,
        hasRevenue: Boolean,
        currency: String,
        keys: Array<String>,
        values: Array<String>,
        count: Int,
    ) {
        val manager = wildlifeAdsManager
        // Custom impressions are not staged; this warning is the only trace of a dropped one.
        if (manager == null) {
            WildLogger.log("[Bridge] logCustomImpression before initialize; dropped", LogLevel.WARNING)
            return
        }
        // Revenue is passed as null when hasRevenue is false, so hasRevenue=false with revenue 1.5
        // records no revenue. The flag is what separates "no revenue" from a real 0.0.
        manager.logCustomImpression(
            CustomAdImpression(
                source,
                adType,
                placement,
                providerPlacementId,
                isRevenueRawData,
                if (hasRevenue) revenue else null,
                currency,
                zipParams(keys, values, count),
            )
        )
    }

    @JvmStatic
    fun setConfigParams(
        keys: Array<String>,
        values: Array<String>,
        count: Int,
    ) {
        val map = zipParams(keys, values, count)
        // An empty map neither reaches the manager nor touches the staged params.
        if (map.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setConfigParams(map)
        } else {
            pendingConfigParams = (pendingConfigParams ?: emptyMap()) + map
        }
    }

    @JvmStatic
    fun removeConfigParams(keys: Array<String>) {
        // Duplicate keys collapse in the set, and an empty input array returns before any work.
        val set = keys.toSet()

        if (set.isEmpty()) return

        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.removeConfigParams(set)
        } else {
            // Before init, this only removes keys that are already staged; if nothing is staged,
            // the field stays null. The removal is not remembered for keys staged later or passed
            // to the manager.
            pendingConfigParams = pendingConfigParams?.minus(set)
        }
    }

    @JvmStatic
    fun removeCustomEventParams(keys: Array<String>) {
        val set = keys.toSet()

        if (set.isEmpty()) return

        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.removeCustomEventParams(set)
        } else {
            // Same rule as removeConfigParams: before init, only staged keys are removed.
            pendingCustomEventParams = pendingCustomEventParams?.minus(set)
        }
    }

    @JvmStatic
    fun setExcludedEventParams(keys: Array<String>) {
        // Before init, each call replaces the staged set outright, and an empty array stages an
        // empty set.
        val set = keys.toSet()
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setExcludedEventParams(set)
        } else {
            pendingExcludedEventParams = set
        }
    }

    @JvmStatic
    fun clearExcludedEventParams() {
        // Staged exclusions are discarded first, so a clear before init is not undone by the
        // replay.
        pendingExcludedEventParams = null
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.clearExcludedEventParams()
        }
    }

    @JvmStatic
    fun evaluateShowRewardedButtonOpportunity(placementId: String?): Boolean {
        // Returns false until the SDK completion, which callers cannot tell apart from a real
        // negative answer.
        if (!isInitialized) return false
        return wildlifeAdsManager?.evaluateShowRewardedButtonOpportunity(placementId) ?: false
    }

    // 0 = Rewarded, 1 = Interstitial, 2 = Banner
    @JvmStatic
    fun createAdOpportunity(
        adType: Int,
        placementId: String?,
        customParamKeys: Array<String>,
        customParamValues: Array<String>,
        customParamCount: Int,
    ): String {
        WildLogger.log("[Show] createAdOpportunity placement=$placementId", LogLevel.DEBUG)
        // Requires only the manager, not isInitialized, so opportunities can be created during SDK
        // startup; without a manager, an empty string is returned.
        wildlifeAdsManager ?: return ""
        val params = zipParams(customParamKeys, customParamValues, customParamCount)
        // adType goes through mapAdType, so an unlisted code such as 7 is treated as INTERSTITIAL.
        return wildlifeAdsManager!!.createAdOpportunity(mapAdType(adType), placementId, params)
    }

    // 0 = Rewarded, 1 = Interstitial, 2 = Banner (AdType enum from adsmanager.core.api)
    @JvmStatic
    fun logOpportunityFailed(placementId: String?, adType: Int, dropReason: String?, dropMessage: String?) {
        // Dropped without logging while no manager exists, and not gated on isInitialized.
        wildlifeAdsManager?.logOpportunityFailed(placementId, mapAdType(adType), dropReason, dropMessage)
    }

    @JvmStatic
    fun reportRewardedButtonAnalytics(placementId: String?) {
        wildlifeAdsManager?.reportRewardedButtonAnalytics(placementId)
    }

    @JvmStatic
    fun checkRewardedAdFill(placementId: String?): Boolean {
        // Returns false both before a manager exists and when the manager reports no fill. Unlike
        // the is*AdUnitLoaded checks, this one is not gated on isInitialized.
        return wildlifeAdsManager?.checkRewardedAdFill(placementId) ?: false
    }

    // Returns the name of the current LogLevel enum constant.
    @JvmStatic
    fun getLogLevel(): String {
        return WildLogger.logLevel.name
    }

    @JvmStatic
    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isRewardedAdUnitLoaded(adUnitId) ?: false
    }

    @JvmStatic
    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isInterstitialAdUnitLoaded(adUnitId) ?: false
    }

    // Reports a display failure through the delegate callback when a show is
    // attempted before the SDK finished initializing.
    private fun notifyDisplayFailedBeforeInit(placementId: String, adTypeIndex: Int) {
        // Uses error code -1, which mapAdErrorToCode never returns, so this pre-init case has a
        // code of its own. Mediation and revenue are zero and the info strings are empty.
        adDisplayFailedCallback?.onAdDisplayFailed(
            -1,
            "SDK not initialized",
            0, 0.0,
            placementId,
            adTypeIndex,
            "", "", "", "", "",
        )
    }

    /**
     * Before init, the call fails at once through both onAdDisplayed.onError and the delegate's
     * display-failed hook, so one call yields two failure reports.
     */
    @JvmStatic
    fun showRewardedAd(
        placementId: String,
        opportunityId: String?,
        onAdRewarded: IAdCallbacks.AdInfoCallback,
        onAdClosed: IAdCallbacks.AdInfoCallback,
        onAdDisplayed: IAdCallbacks.DisplayedCallback,
        customParamKeys: Array<String>,
        customParamValues: Array<String>,
        customParamCount: Int,
        maxWaitMs: Long,
    ) {
        WildLogger.log("[Bridge] showRewardedAd placement=$placementId max_wait_ms=$maxWaitMs", LogLevel.DEBUG)
        if (!isInitialized) {
            onAdDisplayed.onError(placementId, 0, 0.0, 0, "", "", "", "", "", -1, "SDK not initialized")
            notifyDisplayFailedBeforeInit(placementId, mapAdTypeToInt(AdType.REWARDED))
            return
        }
        // An opportunity id that is not a valid UUID is not rejected; it becomes null, and the
        // show proceeds with a null opportunityId.
        val parsedOpportunityId = opportunityId?.let {
            runCatching { UUID.fromString(it) }.getOrNull()
        }
        // Once isInitialized is true, the manager is non-null, since nothing here sets it back to
        // null; this return would otherwise end the call with no callback.
        val manager = wildlifeAdsManager ?: return
        val params = zipParams(customParamKeys, customParamValues, customParamCount)
        // The SDK's onAdDisplayed hook drives the caller's onAdRewarded. The caller's
        // onAdDisplayed is fed from onAdFinished, through onSuccess or onError. Every payload
        // carries the same nine fields in the same order.
        manager.showRewardedAd(
            placementId = placementId,
            opportunityId = parsedOpportunityId,
            onAdDisplayed = { data ->
                WildLogger.log("[Bridge] reward earned", LogLevel.DEBUG)
                onAdRewarded.onCallback(
                    placementId,
                    mapMediationIdToInt(data.mediationId),
                    data.revenue,
                    mapAdTypeToInt(data.placementAdType),
                    data.opportunityId,
                    serializeStrategy(data),
                    serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                    serializeWildAdInfoList(data.cachedRewardedAdInfos),
                    serializeWildAdInfoList(data.displayedAdInfos),
                )
            },
            onAdClosed = { data ->
                WildLogger.log("[Bridge] Rewarded ad closed", LogLevel.DEBUG)
                onAdClosed.onCallback(
                    placementId,
                    mapMediationIdToInt(data.mediationId),
                    data.revenue,
                    mapAdTypeToInt(data.placementAdType),
                    data.opportunityId,
                    serializeStrategy(data),
                    serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                    serializeWildAdInfoList(data.cachedRewardedAdInfos),
                    serializeWildAdInfoList(data.displayedAdInfos),
                )
            },
            onAdFinished = { data, error ->
                if (error != null) {
                    WildLogger.log("[Bridge] showRewardedAd failed reason=${error.message}", LogLevel.ERROR)
                    // The error subtype becomes the int code through mapAdErrorToCode, and a null
                    // message falls back to "Unknown error".
                    onAdDisplayed.onError(
                        placementId,
                        mapMediationIdToInt(data.mediationId),
                        data.revenue,
                        mapAdTypeToInt(data.placementAdType),
                        data.opportunityId,
                        serializeStrategy(data),
                        serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(data.cachedRewardedAdInfos),
                        serializeWildAdInfoList(data.displayedAdInfos),
                        mapAdErrorToCode(error),
                        error.message ?: "Unknown error",
                    )
                } else {
                    WildLogger.log("[Bridge] Rewarded ad shown successfully", LogLevel.DEBUG)
                    onAdDisplayed.onSuccess(
                        placementId,
                        mapMediationIdToInt(data.mediationId),
                        data.revenue,
                        mapAdTypeToInt(data.placementAdType),
                        data.opportunityId,
                        serializeStrategy(data),
                        serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(data.cachedRewardedAdInfos),
                        serializeWildAdInfoList(data.displayedAdInfos),
                    )
                }
            },
            customParams = params,
            maxWaitMs = maxWaitMs,
        )
    }

    /**
     * Follows the same flow as showRewardedAd but without a reward callback; pre-init failures
     * carry the interstitial type index 1.
     */
    @JvmStatic
    fun showInterstitialAd(
        placementId: String,
        opportunityId: String?,
        onAdClosed: IAdCallbacks.AdInfoCallback,
        onAdDisplayed: IAdCallbacks.DisplayedCallback,
        customParamKeys: Array<String>,
        customParamValues: Array<String>,
        customParamCount: Int,
        maxWaitMs: Long,
    ) {
        WildLogger.log("[Bridge] showInterstitialAd placement=$placementId max_wait_ms=$maxWaitMs", LogLevel.DEBUG)
        if (!isInitialized) {
            onAdDisplayed.onError(placementId, 0, 0.0, 0, "", "", "", "", "", -1, "SDK not initialized")
            notifyDisplayFailedBeforeInit(placementId, mapAdTypeToInt(AdType.INTERSTITIAL))
            return
        }
        val parsedOpportunityId = opportunityId?.let {
            runCatching { UUID.fromString(it) }.getOrNull()
        }
        val manager = wildlifeAdsManager ?: return
        val params = zipParams(customParamKeys, customParamValues, customParamCount)
        // Outcome mapping matches showRewardedAd: onAdFinished carries both success and failure to
        // the caller's onAdDisplayed.
        manager.showInterstitialAd(
            placementId = placementId,
            opportunityId = parsedOpportunityId,
            onAdClosed = { data ->
                WildLogger.log("[Bridge] Interstitial ad closed", LogLevel.DEBUG)
                onAdClosed.onCallback(
                    placementId,
                    mapMediationIdToInt(data.mediationId),
                    data.revenue,
                    mapAdTypeToInt(data.placementAdType),
                    data.opportunityId,
                    serializeStrategy(data),
                    serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                    serializeWildAdInfoList(data.cachedRewardedAdInfos),
                    serializeWildAdInfoList(data.displayedAdInfos),
                )
            },
            onAdFinished = { data, error ->
                if (error != null) {
                    WildLogger.log("[Bridge] showInterstitialAd failed reason=${error.message}", LogLevel.ERROR)
                    onAdDisplayed.onError(
                        placementId,
                        mapMediationIdToInt(data.mediationId),
                        data.revenue,
                        mapAdTypeToInt(data.placementAdType),
                        data.opportunityId,
                        serializeStrategy(data),
                        serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(data.cachedRewardedAdInfos),
                        serializeWildAdInfoList(data.displayedAdInfos),
                        mapAdErrorToCode(error),
                        error.message ?: "Unknown error",
                    )
                } else {
                    WildLogger.log("[Bridge] Interstitial ad shown successfully", LogLevel.DEBUG)
                    onAdDisplayed.onSuccess(
                        placementId,
                        mapMediationIdToInt(data.mediationId),
                        data.revenue,
                        mapAdTypeToInt(data.placementAdType),
                        data.opportunityId,
                        serializeStrategy(data),
                        serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(data.cachedRewardedAdInfos),
                        serializeWildAdInfoList(data.displayedAdInfos),
                    )
                }
            },
            customParams = params,
            maxWaitMs = maxWaitMs,
        )
    }

    @JvmStatic
    fun showBanner(position: Int) {
        // Banner calls before init are dropped without logging or any callback.
        if (!isInitialized) return
        WildLogger.log("[Bridge] showBanner position=$position", LogLevel.DEBUG)
        // Unlisted position codes fall back to LEFT_RIGHT, so 9 behaves like 0.
        wildlifeAdsManager?.showBanner(mapBannerAutoPosition(position))
    }

    @JvmStatic
    fun showBannerWithPositions(portraitPosition: Int, landscapePosition: Int) {
        if (!isInitialized) return
        WildLogger.log(
            "[Bridge] showBanner portrait_position=$portraitPosition landscape_position=$landscapePosition",
            LogLevel.DEBUG,
        )
        // Each orientation is mapped separately, so an unlisted code for one falls back to
        // LEFT_RIGHT without affecting the other.
        wildlifeAdsManager?.showBanner(
            BannerPositions(mapBannerAutoPosition(portraitPosition), mapBannerAutoPosition(landscapePosition)),
        )
    }

    /**
     * Codes 0–5 are fixed; any other value, including a negative one, maps to LEFT_RIGHT just like
     * 0.
     */
    private fun mapBannerAutoPosition(position: Int): BannerAutoPosition = when (position) {
        0 -> BannerAutoPosition.LEFT_RIGHT
        1 -> BannerAutoPosition.TOP_BOTTOM // TOP_BOTTOM
        2 -> BannerAutoPosition.TOP // TOP
        3 -> BannerAutoPosition.BOTTOM // BOTTOM
        4 -> BannerAutoPosition.LEFT // LEFT
        5 -> BannerAutoPosition.RIGHT // RIGHT
        else -> BannerAutoPosition.LEFT_RIGHT
    }

    @JvmStatic
    fun hideBanner() {
        if (!isInitialized) return
        WildLogger.log("[Bridge] hideBanner", LogLevel.DEBUG)
        wildlifeAdsManager?.hideBanner()
    }

    @JvmStatic
    fun getDisplayedBannerSize(): DoubleArray {
        // An empty array, not zeros, signals no size, both before init and when the manager
        // returns null.
        if (!isInitialized) return DoubleArray(0)
        return wildlifeAdsManager?.getDisplayedBannerSize()?.toUnityArray() ?: DoubleArray(0)
    }

    @JvmStatic
    fun destroyBanner() {
        if (!isInitialized) return
        WildLogger.log("[Bridge] destroyBanner", LogLevel.DEBUG)
        wildlifeAdsManager?.destroyBanner()
    }

    @JvmStatic
    fun isMaxImpressionsPerDayEnabled(placementId: String?, adTypeCode: Int): Boolean {
        // Before init, this returns false and the count methods below return 0, which matches a
        // real zero, so a caller cannot tell "not ready" from "no views left".
        if (!isInitialized) return false
        return wildlifeAdsManager?.isMaxImpressionsPerDayEnabled(placementId, mapAdType(adTypeCode)) ?: false
    }

    @JvmStatic
    fun getMaxViews(placementId: String?, adTypeCode: Int): Int {
        if (!isInitialized) return 0
        return wildlifeAdsManager?.getMaxViews(placementId, mapAdType(adTypeCode)) ?: 0
    }

    @JvmStatic
    fun getRemainingViews(placementId: String?, adTypeCode: Int): Int {
        if (!isInitialized) return 0
        return wildlifeAdsManager?.getRemainingViews(placementId, mapAdType(adTypeCode)) ?: 0
    }

    @JvmStatic
    fun getSecondsToResetImpressionCount(placementId: String?): Int {
        if (!isInitialized) return 0
        return wildlifeAdsManager?.getSecondsToResetImpressionCount(placementId) ?: 0
    }

    @JvmStatic
    fun getPrioritizedRewardedAds(): String {
        if (!isInitialized) return ""
        // Returns an empty string both before init and for an empty list, since joinToString over
        // no items yields an empty string.
        val list = wildlifeAdsManager?.getPrioritizedRewardedAds() ?: return ""
        return serializeWildAdInfoList(list)
    }

    @JvmStatic
    fun getPrioritizedInterstitialAds(): String {
        if (!isInitialized) return ""
        val list = wildlifeAdsManager?.getPrioritizedInterstitialAds() ?: return ""
        return serializeWildAdInfoList(list)
    }

    @JvmStatic
    fun getInterstitialAdUnitIds(): String {
        if (!isInitialized) return ""
        // Ids are joined with newlines and not escaped, unlike the pipe-delimited fields
        // elsewhere.
        return wildlifeAdsManager?.getInterstitialAdUnitIds()?.joinToString("\n") ?: ""
    }

    @JvmStatic
    fun getRewardedAdUnitIds(): String {
        if (!isInitialized) return ""
        return wildlifeAdsManager?.getRewardedAdUnitIds()?.joinToString("\n") ?: ""
    }

    @JvmStatic
    fun showDebugView() {
        if (!isInitialized) return
        WildLogger.log("[Bridge] showDebugView", LogLevel.DEBUG)
        wildlifeAdsManager?.showDebugView()
    }

    // === Enum mapping: private Kotlin SDK enums to stable int indices ===

    private fun mapAdType(adType: Int): AdType = when (adType) {
        // Explicit binding: stable even if Kotlin enum order changes
        0 -> AdType.REWARDED
        // Code 1 and every unlisted code both give INTERSTITIAL, so mapAdType(mapAdTypeToInt(x))
        // round-trips but an out-of-range code passes without notice.
        1 -> AdType.INTERSTITIAL
        2 -> AdType.BANNER
        else -> AdType.INTERSTITIAL
    }

    /**
     * There is no else branch, so adding an AdType constant stops this from compiling until the
     * constant gets an index.
     */
    private fun mapAdTypeToInt(adType: AdType): Int = when (adType) {
        AdType.REWARDED -> 0
        AdType.INTERSTITIAL -> 1
        AdType.BANNER -> 2
    }

    // A missing served ad type is sent as -1.
    private fun mapServedAdTypeToInt(adType: AdType?): Int = adType?.let { mapAdTypeToInt(it) } ?: -1

    /**
     * Exhaustive like mapAdTypeToInt; these indices are the mediation value sent in every callback
     * and as the first field of each serialized info entry.
     */
    private fun mapMediationIdToInt(mediationId: MediationId): Int = when (mediationId) {
        MediationId.LEVEL_PLAY -> 0
        MediationId.MAX -> 1
        MediationId.X3M -> 2
        MediationId.TEST_MEDIATION -> 3
        MediationId.HEADLESS -> 4
    }

    /**
     * Codes are explicit and not contiguous, for example LoadCanceled gives 12 and
     * AlreadyShowingAd gives 20. Changing a number changes what the show callbacks deliver as the
     * error code.
     */
    private fun mapAdErrorToCode(error: AdError): Int = when (error) {
        is AdError.DisabledPlacement -> 0
        is AdError.AdNotReady -> 1
        is AdError.MediationNotInitialized -> 10
        is AdError.AdPresentationFailed -> 3
        is AdError.DailyLimitReached -> 5
        is AdError.BreaksIntervalRule -> 6
        is AdError.BreaksPayingUserRule -> 7
        is AdError.BreaksFirstSessionRule -> 8
        is AdError.MemoryLimitReached -> 9
        is AdError.ConfigNotReady -> 11
        is AdError.LoadCanceled -> 12
        is AdError.FailedToLoad -> 13
        is AdError.FailedToInitializeMediation -> 14
        is AdError.NotEnoughTimeInBackground -> 15
        is AdError.IncompatibleConfig -> 16
        is AdError.AlreadyShowingAd -> 20
        // Any unmapped error falls back to 99.
        else -> 99
    }

    // No `else` branch: a new AdNetwork constant makes this `when`
    // non-exhaustive instead of being mapped silently.
    private fun mapAdNetworkToInt(adNetwork: AdNetwork): Int = when (adNetwork) {
        // Indices follow this listing, with UNKNOWN as 33. This is the fourth field of each
        // serialized info entry, while adNetworkName is sent separately as text.
        AdNetwork.AD_COLONY -> 0
        AdNetwork.AL_MEDIATION -> 1
        AdNetwork.APP_LOVIN -> 2
        AdNetwork.APPLOVIN_EXCHANGE -> 3
        AdNetwork.APS -> 4
        AdNetwork.BID_MACHINE -> 5
        AdNetwork.BIGO_ADS -> 6
        AdNetwork.CHART_BOOST -> 7
        AdNetwork.DIRECT_DEALS -> 8
        AdNetwork.DT_EXCHANGE -> 9
        AdNetwork.FACEBOOK -> 10
        AdNetwork.FYBER -> 11
        AdNetwork.ADMOB -> 12
        AdNetwork.HYPR_MX -> 13
        AdNetwork.IN_MOBI -> 14
        AdNetwork.IN_MOBI_NATIVE -> 15
        AdNetwork.IRON_SOURCE -> 16
        AdNetwork.LIFTOFF -> 17
        AdNetwork.MINTEGRAL -> 18
        AdNetwork.MOBILE_FUX -> 19
        AdNetwork.MOLOCO -> 20
        AdNetwork.OGURY -> 21
        AdNetwork.PANGLE -> 22
        AdNetwork.BRIRARIX -> 23
        AdNetwork.SMAAO -> 24
        AdNetwork.SUPER_AWESOME -> 25
        AdNetwork.TAP_JOY -> 26
        AdNetwork.TENCENT -> 27
        AdNetwork.UN -> 28
        AdNetwork.UNITY_ADS -> 29
        AdNetwork.VERVE -> 30
        AdNetwork.VUNGLE -> 31
        AdNetwork.YANDEX -> 32
        AdNetwork.UNKNOWN -> 33
    }

    // === Serialization helpers ===

    // Replaces '|' and '\n' so a free-form value can't break the
    // pipe/newline-delimited wire format.
    private fun wireSafe(value: String): String =
        value.replace('|', '_').replace('\n', ' ')

    // 10 pipe-separated fields per entry, newline-separated: mediationId, bidFloor,
    // adNetworkName, adNetwork (enum index), revenue, precision, adUnitId, adType,
    // servedAdType, creativeId.
    private fun serializeWildAdInfoList(adInfoList: List<WildAdInfo>): String =
        adInfoList.joinToString("\n") { adInfo ->
            "${mapMediationIdToInt(adInfo.mediationId)}|" +
                "${adInfo.bidFloor}|" +
                "${adInfo.adNetworkName}|" +
                "${mapAdNetworkToInt(adInfo.adNetwork)}|" +
                "${adInfo.revenue}|" +
                "${adInfo.precision}|" +
                "${adInfo.adUnitId}|" +
                "${mapAdTypeToInt(adInfo.adType)}|" +
                "${mapServedAdTypeToInt(adInfo.servedAdType)}|" +
                wireSafe(adInfo.creativeId)
        }

    // Serializes the impression strategy as its enum constant name.
    private fun serializeStrategy(data: AdOpportunityData): String =
        data.impressionStrategy.name
}
