package adsmanager.core.mediation

/** Where one ad unit's loader stands. */
internal enum class AdUnitLoadState {
    IDLE, QUEUED, LOADING, RETRY_WAIT, READY;

    fun isLoadPending(): Boolean = this == QUEUED || this == LOADING
}
