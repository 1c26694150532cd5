package com.eldatec.libs.notifications.network

/** Body of the push server's device registration. */
data class NotificationToken(
    val firebaseToken: String?,
    val appVersion: String,
    val appId: String?,
    val segments: List<String>,
    val languageCode: String,
    val regionCode: String,
    val timeZone: String,
    val firstInstallId: String,
    val advertisingId: String
)
