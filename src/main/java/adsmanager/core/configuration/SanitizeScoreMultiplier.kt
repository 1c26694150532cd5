package adsmanager.core.configuration

/** A multiplier that is not a finite, non-negative number counts as neutral (1.0). */
internal fun sanitizeScoreMultiplier(value: Double): Double =
    if (value.isNaN() || value.isInfinite() || value < 0.0) 1.0 else value
