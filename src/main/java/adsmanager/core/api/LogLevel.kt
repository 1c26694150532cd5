/*
 * Five serializable log levels, listed from VERBOSE up to ERROR.
 */
package adsmanager.core.api

import kotlinx.serialization.Serializable

@Serializable
enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
}
