package adsmanager.core.mediation.aps

/** Resolved slot for one request. */
data class ApsSlot(
    val uuid: String,
    val width: Int,
    val height: Int,
    val isVideo: Boolean,
)
