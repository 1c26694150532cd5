package com.beltatia.platform.services.analytics.topaz

data class TopazIdentification(
    val firstInstallDate: String,
    val firstInstallId: String,
    val currentInstallId: String,
)
