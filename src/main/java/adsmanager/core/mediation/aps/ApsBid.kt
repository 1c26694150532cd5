/*
 * Carries one bid's result for a slot and format: a success flag, the raw response or error, and
 * targeting parameters.
 */
package adsmanager.core.mediation.aps

/**
 * ApsBidOutcome.from reads only isSuccess and errorDescription.
 */
data class ApsBid(
    val slotUuid: String,
    val format: ApsFormat,
    val isSuccess: Boolean,
    val response: Any? = null,
    val error: Any? = null,
    val errorDescription: String? = null,
    val displayCustomParams: Map<String, List<String>> = emptyMap(),
    val videoCustomParams: Map<String, String> = emptyMap(),
    val pricePoint: String? = null,
    val mediationHints: Map<String, String> = emptyMap(),
    val amznSlots: String? = null,
)
