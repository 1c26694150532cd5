package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Mediation platforms supported by WildAds.
 */
@Serializable
enum class MediationId {

    /**
     * IronSource/LevelPlay mediation layer.
     */
    LEVEL_PLAY,

    /**
     * AppLovin MAX mediation layer.
     */
    MAX,

    /**
     * Serialized by entry name, so renaming any entry breaks stored configs.
     */
    X3M,

    TEST_MEDIATION,

    HEADLESS,
}
