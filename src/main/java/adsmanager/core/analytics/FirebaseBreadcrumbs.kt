package adsmanager.core.analytics

/**
 * Renders Wild Ads analytics event lines for Firebase Crashlytics
 * breadcrumbs. Pure and host-testable: no Android framework types,
 * no Firebase classes.
 *
 * Keys containing "revenue", "bid_floor", or "ecpm" (case-sensitive),
 * plus bare "player_id", are redacted (skipped entirely) before anything
 * else. All remaining params are rendered: priority keys first, in their
 * fixed order, then the rest sorted by key.
 */
object FirebaseBreadcrumbs {
    val DEFAULT_EVENTS: List<String> =
        listOf(
            "ads:view-attempt",
            "ads:view-start",
            "ads:view-click",
            "ads:view-close",
            "ads:initialization-start",
            "ads:initialization-success",
            "ads:initialization-fail",
            "ads:mediation-initialization-start",
            "ads:mediation-initialization-success",
            "ads:mediation-initialization-fail",
        )

    private const val PREFIX = "[wild-ads]"

    /** Maximum length of a rendered breadcrumb line, in chars. */
    const val MAX_LINE_CHARS = 512

    private val PRIORITY_KEYS =
        listOf(
            "placement",
            "placement_ad_type",
            "type",
            "provider",
            "creative_id",
            "mediation",
            "selected_strategy",
            "opportunity_id",
            "error_code",
            "failure_reason",
            "initialization_duration",
        )

    /**
     * Substring matches are case-sensitive, so "ad_revenue_usd" is dropped but "Revenue" and
     * "player_id_hash" are kept.
     */
    private fun isRedacted(key: String): Boolean =
        key.contains("revenue", ignoreCase = false) ||
            key.contains("bid_floor", ignoreCase = false) ||
            key.contains("ecpm", ignoreCase = false) ||
            key == "player_id"

    /**
     * Renders `[wild-ads] <event> <key>=<value> ...`.
     *
     * Uses [String.take] (code units, not UTF-16 surrogate-pair-aware
     * grapheme clusters) — a forced truncation can, in rare cases, land
     * mid-surrogate-pair and leave a lone surrogate at the cut point.
     */
    fun render(
        eventName: String,
        params: Map<String, String>,
    ): String {
        val filtered = params.filterKeys { !isRedacted(it) }

        // Priority keys follow PRIORITY_KEYS order, not map order, and absent ones are skipped.
        val prioritized = PRIORITY_KEYS.mapNotNull { key -> filtered[key]?.let { key to it } }
        // Sorting makes the output independent of map iteration order: {b=2, a=1} renders "a=1
        // b=2".
        val remainder =
            filtered
                .filterKeys { it !in PRIORITY_KEYS }
                .toSortedMap()
                .entries
                .map { it.key to it.value }

        val parts = (prioritized + remainder).joinToString(" ") { "${it.first}=${it.second}" }
        // With no params left, there is no trailing space, e.g. "[wild-ads] ads:view-start".
        val raw = if (parts.isEmpty()) "$PREFIX $eventName" else "$PREFIX $eventName $parts"
        // The cut is applied to the whole line, so one long value can push every later key past
        // the limit.
        return raw.take(MAX_LINE_CHARS)
    }
}
