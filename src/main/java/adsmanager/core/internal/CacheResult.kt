/*
 * Two-valued outcome of a cache attempt, stored in CacheRequest.result.
 */
package adsmanager.core.internal

enum class CacheResult { FAIL, SUCCESS }
