/*
 * Reasons a configuration fetch was started, each with a string value.
 */
package adsmanager.core.configuration

enum class ConfigFetchTrigger(val value: String) {
    INIT("init"),
    RECOVERY("recovery"),
    PLAYER_CHANGE("player_change"),
    PARAMS_CHANGE("params_change"),
}
