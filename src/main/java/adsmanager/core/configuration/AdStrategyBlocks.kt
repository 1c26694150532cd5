package adsmanager.core.configuration

import adsmanager.core.api.LogLevel
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.utils.WildLogger

/**
 * Canonical validation and matching for strategy-based ad network blocks
 * (`adNetworksBlockedFromStrategies`).
 */
public object AdStrategyBlocks {

    /** Wildcard token that applies to every strategy branch. */
    private const val ALL_TOKEN: String = "all"

    /**
     * Lowercased so config tokens match regardless of case; "all" is added as the wildcard.
     */
    private val knownTokens: Set<String> =
        AdStrategy.entries
            .flatMap { it.substitutionSlots }
            .map { it.token.lowercase() }
            .toSet() + ALL_TOKEN

    /**
     * Network terms whose strategy tokens cover the given slot.
     */
    fun blockedNetworkTerms(
        blocks: Map<String, List<String>>,
        slot: AdStrategySlot,
    ): List<String> =
        blocks.filterValues { terms ->
            terms.any { token ->
                coversSlot(token, slot)
            }
        }.keys.toList()

    /**
     * Tokens present in config but not supported by this SDK build.
     */
    fun unrecognizedTokens(blocks: Map<String, List<String>>): List<String> =
        blocks.values
            .flatten()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { it.lowercase() in knownTokens }
            .distinct()

    /**
     * Unknown tokens are already inert, because coversSlot accepts only "all" or the slot's token;
     * this only logs them, sorted.
     */
    fun warnUnrecognizedTokens(blocks: Map<String, List<String>>) {
        val unknown = unrecognizedTokens(blocks)
        if (unknown.isEmpty()) return
        WildLogger.log(
            "[Config] adNetworksBlockedFromStrategies ignoring unsupported strategy tokens=${unknown.sorted().joinToString(",")} supported=${knownTokens.sorted().joinToString(",")}",
            LogLevel.WARNING,
        )
    }

    private fun coversSlot(token: String, slot: AdStrategySlot): Boolean {
        // Trimmed and lowercased, so " BackToBack " covers BACK_TO_BACK.
        val normalized = token.trim().lowercase()
        return normalized == ALL_TOKEN || normalized == slot.token.lowercase()
    }
}
