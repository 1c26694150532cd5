/*
 * Holds one queued analytics event for JSON storage and replay.
 */
package com.beltatia.platform.services.analytics

data class Event(
    val name: String = "null",
    val params: Map<String, String> = emptyMap(),
    val unique: Boolean = false,
)
