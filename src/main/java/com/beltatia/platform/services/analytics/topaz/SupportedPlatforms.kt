package com.beltatia.platform.services.analytics.topaz

typealias SupportedPlatforms = com.localytics.android.SupportedPlatforms
