package adsmanager.core.mediation.aps

/** The mediation networks an APS bid can be forwarded to. */
enum class ApsNetwork {
    /**
     * Taken from the binding's apsNetwork and copied into every bid request.
     */
    MAX,
    ADMOB,
    GOOGLE_AD_MANAGER,

    /** A custom mediation integration. */
    CUSTOM_MEDIATION,
}
