/*
 * Each strategy carries the set of substitution slots it maps to; DEFAULT carries an empty set.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.configuration.AdStrategySlot

enum class AdStrategy(
    internal val substitutionSlots: Set<AdStrategySlot>
) {
    DEFAULT(emptySet()),
    BACK_TO_BACK_ADS(setOf(AdStrategySlot.BACK_TO_BACK)),
    SWAP_AD(setOf(AdStrategySlot.SWAP)),
}
