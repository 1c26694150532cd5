package adsmanager.core.mediation.aps

/**
 * The reason an APS bid request produced (or did not produce) a [ApsBid].
 */
enum class ApsBidResult(val value: String) {
    /** APS answered the bid request. */
    RESPONSE("response"),

    /** APS answered with an error. */
    ERROR("error"),

    /** APS did not answer within the stall timeout; the load proceeds without a bid. */
    STALLED("stalled"),

    /** The SDK threw while the request was being issued. */
    SDK_THREW("sdk_threw"),

    /** No bid was attempted (not initialised / consent denied / no slot / no binding). */
    NOT_ATTEMPTED("not_attempted"),
}
