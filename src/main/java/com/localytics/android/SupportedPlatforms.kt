package com.localytics.android

/** The store the app runs on; sent with each upload. */
enum class SupportedPlatforms {
    GOOGLE,
}
