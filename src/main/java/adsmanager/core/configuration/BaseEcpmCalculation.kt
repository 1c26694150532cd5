/*
 * Options for how a base eCPM is derived, serialized by constant name.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class BaseEcpmCalculation {
    AUTO,
    LAST_CACHED_AD,
    LAST_IMPRESSION_AD,
    MEAN_CACHED_ADS,
    MEAN_IMPRESSION_ADS,
    DEFAULT,
}
