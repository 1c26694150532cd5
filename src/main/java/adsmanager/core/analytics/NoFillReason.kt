/*
 * Lists the two no-fill causes that noFill accepts, each holding a string value.
 */
package adsmanager.core.analytics

enum class NoFillReason(val value: String) {
    NOT_INITIALIZED("not_initialized"),
    NO_CACHED_AD("no_cached_ad"),
}
