/*
 * Data class pairing a Unity placement ID with an object ID; equality compares both.
 */
package com.brirarix.libs.ads.adnets.unityads

data class UnityRTBPlacement(
    val placementId: String,
    val objectId: String
)
