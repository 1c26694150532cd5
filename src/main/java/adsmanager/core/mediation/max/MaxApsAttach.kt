/*
 * Attaches an APS bid to a MAX ad through the caller's setter. A successful bid passes its
 * response, and a failed one passes its error, each under its own key.
 */
package adsmanager.core.mediation.max

import adsmanager.core.mediation.aps.ApsBid

object MaxApsAttach {
    private const val KEY_ERROR = "amazon_ad_error"
    private const val KEY_RESPONSE = "amazon_ad_response"

    /**
     * A null bid, or a null response or error, sets nothing.
     */
    fun apply(bid: ApsBid?, setLocalExtraParameter: (key: String, value: Any) -> Unit) {
        if (bid == null) return

        if (bid.isSuccess) {
            bid.response?.let { parcelable ->
                setLocalExtraParameter(KEY_RESPONSE, parcelable)
            }
        } else {
            bid.error?.let { err ->
                setLocalExtraParameter(KEY_ERROR, err)
            }
        }
    }
}
