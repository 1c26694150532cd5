package adsmanager.core.configuration

/**
 * Strategy branches that strategy-based ad network blocks can target.
 * [token] is the value used for the slot in config.
 */
public enum class AdStrategySlot(
    public val token: String,
) {
    SWAP(token = "swap"),
    /**
     * Matching lowercases tokens, so config casing does not matter.
     */
    BACK_TO_BACK(token = "backToBack"),
    ;
}
