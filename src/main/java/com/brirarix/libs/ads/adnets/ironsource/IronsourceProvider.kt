/*
 * Private ironSource app key and placement constants; the no-fill and timeout placements hold the
 * same value.
 */
package com.brirarix.libs.ads.adnets.ironsource

private const val APP_ID_GUARANTEED_FILL = "YOUR_IRONSOURCE_APP_KEY"
private const val VIDEO_GUARANTEED_FILL_PLACEMENT = "0"
private const val NO_FILL_PLACEMENT = "X"
private const val TIMEOUT_PLACEMENT = "X"
private const val INTERSTITIAL_GUARANTEED_FILL_PLACEMENT = "0"
