package adsmanager.core.mediation.aps

/**
 * Result of one APS bid pass, with its latency and optional error description.
 *
 * [ApsBidResult.RESPONSE] is used for a successful bid, [ApsBidResult.ERROR] otherwise.
 */
data class ApsBidOutcome(
    val result: ApsBidResult,
    val latencyMs: Long,
    val errorDescription: String? = null,
) {
    fun analyticsParams(): Map<String, String> = buildMap {
        put("aps_bid_result", result.value)
        put("aps_bid_latency_ms", latencyMs.toString())
        // Null or blank descriptions leave the aps_bid_error key out, so no empty value is sent.
        errorDescription?.takeIf { it.isNotBlank() }?.let { put("aps_bid_error", it) }
    }

    companion object {
        val NOT_ATTEMPTED = ApsBidOutcome(ApsBidResult.NOT_ATTEMPTED, latencyMs = 0L)

        fun from(bid: ApsBid, latencyMs: Long): ApsBidOutcome {
            // errorDescription is copied even on success, so a RESPONSE outcome can still report
            // an error text.
            val result = if (bid.isSuccess) ApsBidResult.RESPONSE else ApsBidResult.ERROR
            return ApsBidOutcome(
                result = result,
                latencyMs = latencyMs,
                errorDescription = bid.errorDescription,
            )
        }
    }
}
