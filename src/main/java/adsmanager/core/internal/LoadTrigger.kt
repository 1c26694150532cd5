/*
 * Each trigger carries a lowercase snake_case string value matching its constant's name, usable as
 * a stable text form.
 */
package adsmanager.core.internal

/** What triggered an ad load. */
enum class LoadTrigger(val value: String) {
    INITIALIZATION("initialization"),
    PHASED_INITIAL("phased_initial"),
    RETRY_AFTER_FAILURE("retry_after_failure"),
    RELOAD_AFTER_CLOSE("reload_after_close"),
    RELOAD_AFTER_DISPLAY_FAILURE("reload_after_display_failure"),
    CACHE_MISS("cache_miss"),
    EXPLICIT("explicit"),
    MANUAL_CACHE_START("manual_cache_start"),
    CONFIG_CHANGE("config_change"),
    APP_FOREGROUND("app_foreground"),
}
