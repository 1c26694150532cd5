package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.api.BannerAdSize

/**
 * The size as Unity reads it, in the order of the banner callbacks: creative (width, height,
 * widthPx, heightPx), displayed (the same four), offset (x, y, xPx, yPx).
 */
internal fun BannerAdSize.toUnityArray(): DoubleArray = doubleArrayOf(
    creative.width, creative.height, creative.widthPx.toDouble(), creative.heightPx.toDouble(),
    displayed.width, displayed.height, displayed.widthPx.toDouble(), displayed.heightPx.toDouble(),
    offset.x, offset.y, offset.xPx.toDouble(), offset.yPx.toDouble(),
)
