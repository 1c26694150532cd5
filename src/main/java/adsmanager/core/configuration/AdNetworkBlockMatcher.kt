package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork
import adsmanager.core.mediation.WildAdInfo

/**
 * Matches [WildAdInfo] against ad network block terms in a single normative order.
 */
internal object AdNetworkBlockMatcher {

    /**
     * Returns the first matching blocklist term, or null.
     */
    fun matchedTerm(
        adInfo: WildAdInfo,
        terms: List<String>,
        mode: NetworkMatchMode,
    ): String? = terms.firstOrNull { matches(it, adInfo, mode) }

    /**
     * Network name to report, falling back to the raw network value when the name is blank.
     */
    fun reportedName(adInfo: WildAdInfo): String =
        adInfo.adNetworkName.ifBlank { adInfo.adNetwork.rawValue }

    private fun matches(term: String, adInfo: WildAdInfo, mode: NetworkMatchMode): Boolean {
        val trimmed = term.trim()
        // A blank or whitespace-only term never matches, even through the alias fallback.
        if (trimmed.isEmpty()) return false

        val namesMatch = when (mode) {
            NetworkMatchMode.SUBSTRING -> {
                // Case-insensitive containment; the raw value is skipped for UNKNOWN so a term
                // cannot match every unresolved network.
                adInfo.adNetworkName.contains(trimmed, ignoreCase = true) ||
                    (adInfo.adNetwork != AdNetwork.UNKNOWN &&
                        adInfo.adNetwork.rawValue.contains(trimmed, ignoreCase = true))
            }
            else -> {
                // Other modes need exact case-insensitive equality, and a blank name never
                // matches.
                adInfo.adNetworkName.isNotBlank() &&
                    adInfo.adNetworkName.equals(trimmed, ignoreCase = true)
            }
        }
        if (namesMatch) return true

        // Fall back to resolving the term as a network alias
        val aliasNetwork = AdNetwork.fromString(trimmed)
        // Runs in every mode; a term that resolves to UNKNOWN matches nothing.
        return aliasNetwork != AdNetwork.UNKNOWN && aliasNetwork == adInfo.adNetwork
    }
}
