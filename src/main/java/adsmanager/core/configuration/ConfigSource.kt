/*
 * Where a loaded configuration came from, remote or disk cache, each with a string value.
 */
package adsmanager.core.configuration

enum class ConfigSource(val value: String) {
    REMOTE("remote"),
    DISK_CACHE("disk_cache"),
}
