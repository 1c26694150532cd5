/*
 * Fixed set of parameter keys allowed in configuration requests; the set is built once, when the
 * object is first accessed.
 */
package adsmanager.core.configuration

/**
 * Allowlisted keys for config request params.
 */
object ConfigParams {
    val ALLOWED_KEYS: Set<String> = setOf(
        "attribution_source",
        "attribution_campaign",
        "attribution_campaign_id",
        "attribution_creative",
        "system_memory_size",
        "gpu_name",
    )
}
