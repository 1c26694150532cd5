/*
 * Holds counters and histograms for one time window, serialized under short JSON names. Series
 * keys flatten to "metric|tag=value|…" strings that decodeKey parses back, and merge folds two
 * snapshots into one. In merge, null and empty snapshots count as nothing.
 */
package adsmanager.core.telemetry

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelemetrySnapshot(
    @SerialName("v") val version: Int = 3,
    @SerialName("startMs") val windowStartMs: Long,
    @SerialName("endMs") val windowEndMs: Long,
    val counts: Map<String, Long>,
    @SerialName("hist") val histograms: Map<String, TelemetryHistogram> = emptyMap()
) {
    val isEmpty: Boolean
        get() = counts.isEmpty() && histograms.isEmpty()

    companion object {
        private const val FIELD = '|'
        private const val PAIR = '='

        // Tags keep their list order: metric "req" with a=1, b=2 gives "req|a=1|b=2", and a key
        // with no tags gives just "req".
        fun encodeKey(key: TelemetrySeriesKey): String = buildString {
            append(key.metric)
            key.tags.forEach { tag ->
                append(FIELD)
                append(tag.key)
                append(PAIR)
                append(tag.value)
            }
        }

        // Needs at least one tag, so "req" alone returns null.
        fun decodeKey(encoded: String): TelemetrySeriesKey? {
            val parts = encoded.split(FIELD)
            if (parts.size < 2 || parts[0].isEmpty()) return null
            val tags = parts.drop(1).map { raw ->
                val separator = raw.indexOf(PAIR)
                // This return exits decodeKey itself, so one bad tag rejects the whole key. An
                // empty name or value fails, while "x=a=b" keeps "a=b" as the value.
                if (separator <= 0 || separator == raw.lastIndex) return null
                TelemetryTag(raw.substring(0, separator), raw.substring(separator + 1))
            }
            return TelemetrySeriesKey(parts[0], tags)
        }

        fun merge(
            outgoing: TelemetrySnapshot?,
            incoming: TelemetrySnapshot?
        ): TelemetrySnapshot? {
            if (outgoing == null || outgoing.isEmpty) return incoming?.takeIf { !it.isEmpty }
            if (incoming == null || incoming.isEmpty) return outgoing
            // Windows 100–200 and 150–300 give 100–300, and counts a:2 and a:3 give a:5. Shared
            // histograms combine with plus, and the version takes the default.
            return TelemetrySnapshot(
                windowStartMs = min(outgoing.windowStartMs, incoming.windowStartMs),
                windowEndMs = max(outgoing.windowEndMs, incoming.windowEndMs),
                counts = outgoing.counts.toMutableMap().also { out ->
                    incoming.counts.forEach { (k, c) -> out[k] = (out[k] ?: 0L) + c }
                },
                histograms = outgoing.histograms.toMutableMap().also { out ->
                    incoming.histograms.forEach { (k, h) -> out[k] = out[k]?.plus(h) ?: h }
                }
            )
        }
    }
}
