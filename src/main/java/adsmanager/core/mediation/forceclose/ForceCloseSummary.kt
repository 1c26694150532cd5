package adsmanager.core.mediation.forceclose

/** Per-ad snapshot of how the delayed close button behaved. */
data class ForceCloseSummary(
    val shown: Boolean,
    val clicked: Boolean,
    val delaySeconds: Int,
)
