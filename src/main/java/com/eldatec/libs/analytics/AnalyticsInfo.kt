package com.eldatec.libs.analytics

/** The app and device facts that [AnalyticsManager.getInfo] answers. */
enum class AnalyticsInfo {
    VERSION,
    BUILD_NUMBER,
    LANGUAGE_CODE,
    REGION_CODE,
    DEVICE_MODEL,
    SYSTEM_VERSION,
}
