/*
 * Serializable enum of three swap threshold kinds, each read and written under its SerialName
 * string instead of its constant name.
 */
package adsmanager.core.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class SwapThresholdType {
    @SerialName("percentage")
    PERCENTAGE,

    @SerialName("fixed")
    FIXED,

    /**
     * Input text must match "percentageAndFixed" exactly to decode.
     */
    @SerialName("percentageAndFixed")
    PERCENTAGE_AND_FIXED,
}
