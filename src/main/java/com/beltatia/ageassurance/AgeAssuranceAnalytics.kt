/*
 * Reports the age-signals flow to an injected IAnalytics sink as two events that share a fixed
 * name prefix: one when signals are requested and one when they are resolved. The resolved event
 * flattens the outcome, the optional config, the optional geolocation response and the optional
 * error into one string map. Each of those optional parts adds keys only when it is non-null.
 */
package com.beltatia.ageassurance

class AgeAssuranceAnalytics(
    private val analytics: IAnalytics,
) {
    companion object {
        private const val EVENT_PREFIX = "age-assurance:"
    }

    /**
     * Sends the request event with an empty parameter map.
     */
    internal fun onRequested() {
        analytics.sendEvent(
            "${EVENT_PREFIX}AgeSignalsRequested",
            emptyMap<String, String>()
        )
    }

    internal fun onResult(
        isAgeVerificationAvailable: Boolean,
        ageLower: Int?,
        ageUpper: Int?,
        status: AgeVerificationStatus?,
        isChild: Boolean,
        resolutionStatus: ResolutionStatus,
        isLimitingAdIdentifier: Boolean,
        config: AgeAssuranceConfig?,
        response: GeoLocationResponse?,
        error: AgeSignalsError? = null
    ) {
        // Null ages are sent as "-1" and a null status as UNKNOWN, so these seven keys are present
        // on every resolved event.
        val params = mutableMapOf<String, String?>(
            "isAgeVerificationAvailable" to isAgeVerificationAvailable.toString(),
            "ageLower" to (ageLower ?: -1).toString(),
            "ageUpper" to (ageUpper ?: -1).toString(),
            "ageVerificationStatus" to (status ?: AgeVerificationStatus.UNKNOWN).name,
            "isChild" to isChild.toString(),
            "resolutionStatus" to resolutionStatus.name,
            "isLimitingAdIdentifier" to isLimitingAdIdentifier.toString()
        )

        config?.let {
            params["configForceAdIdSwap"] = it.forceAdIdSwap.toString()
            params["configSkipAgeCheck"] = it.skipAgeCheck.toString()

            // Serialize regions to string (e.g. "US/CA,EU/PT")
            params["configRegionAllowlist"] = it.regionAllowlist.joinToString(",") { region ->
                if (!region.region.isNullOrEmpty()) {
                    "${region.country}/${region.region}"
                } else region.country
            }
        }

        // The map values are nullable, so null geolocation fields are still added as keys, with
        // null values.
        response?.let {
            params["geoCountryCode"] = it.countryCode
            params["geoCountryName"] = it.countryName
            params["geoRegionCode"] = it.regionCode
            params["geoRegionName"] = it.regionName
            params["geoCityName"] = it.cityName
            params["geoTimeZone"] = it.timeZone
            params["geoIpAddress"] = it.ipAddress
            params["geoTimestampMilliseconds"] = it.timestampMilliseconds.toString()
        }

        // Only a supplied error adds errorCode and errorMessage; the default null leaves both keys
        // out.
        error?.let {
            params["errorCode"] = it.code.toString()
            params["errorMessage"] = it.description
        }

        analytics.sendEvent(
            "${EVENT_PREFIX}AgeSignalsResolved",
            params
        )
    }
}
