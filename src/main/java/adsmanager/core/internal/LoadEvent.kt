package adsmanager.core.internal

import adsmanager.core.api.AdType

/**
 * Ad-load lifecycle event, emitted once per load-state transition.
 *
 * The [transition] is a short string id of the transition; [detail] is optional extra text.
 */
data class LoadEvent(
    val adType: AdType,
    val adUnitId: String,
    val transition: String,
    val detail: String = "",
)
