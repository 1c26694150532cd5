@file:JvmName("ConfigParamsKt")

package adsmanager.core.configuration

import java.net.URLEncoder

/**
 * Applies overrides to base config request params.
 * Removes any entry whose key (substring before first '=') matches an override key, then appends
 * all overrides as "key=urlEncodedValue" strings.
 */
fun applyConfigParamOverrides(
    baseParams: List<String>,
    overrides: Map<String, String>
): List<String> {
    // With no overrides the same list instance is returned, not a copy.
    if (overrides.isEmpty()) return baseParams
    val withoutOverridden = baseParams.filter { param ->
        val key = param.substringBefore('=', missingDelimiterValue = param)
        key !in overrides.keys
    }
    // Only values are URL-encoded (a space becomes '+'); keys go in as given. Overrides go last,
    // in map iteration order.
    val overrideParams = overrides.entries.map { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
    return withoutOverridden + overrideParams
}
