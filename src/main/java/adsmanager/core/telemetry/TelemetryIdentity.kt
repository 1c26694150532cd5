/*
 * Carries game and SDK identity for export. serviceName joins gameId and sdkEnvironment, sanitized
 * bounds each field through TelemetryTags.value, and rejectedTagCount reports how many of
 * environment and platform would sanitize to "unknown".
 */
package adsmanager.core.telemetry

/**
 * Identity stamped on every exported resource.
 */
data class TelemetryIdentity(
    val gameId: String,
    val sdkEnvironment: String,
    val platform: String,
    val sdkVersion: String,
) {
    /**
     * For gameId "g1" and sdkEnvironment "prod" this gives "g1:prod".
     */
    val serviceName: String get() = "$gameId:$sdkEnvironment"

    fun resourceAttributes(): List<OtlpAttribute> = listOf(
        OtlpAttribute("service.name", OtlpAnyValue(serviceName)),
        OtlpAttribute("business_unit", OtlpAnyValue("wls-dept-ad-monetization")),
    )

    fun sanitized(): TelemetryIdentity = TelemetryIdentity(
        gameId = TelemetryTags.value(gameId),
        sdkEnvironment = TelemetryTags.value(sdkEnvironment, TelemetryTags.ENVIRONMENTS),
        platform = TelemetryTags.value(platform, TelemetryTags.PLATFORMS),
        sdkVersion = TelemetryTags.value(sdkVersion),
    )

    /**
     * Checks only environment and platform, the two fields that have allowed sets, so the result
     * is always 0, 1 or 2.
     */
    fun rejectedTagCount(): Int = listOf(
        sdkEnvironment to TelemetryTags.ENVIRONMENTS,
        platform to TelemetryTags.PLATFORMS,
    ).count { (value, allowed) -> TelemetryTags.value(value, allowed) == "unknown" }
}
