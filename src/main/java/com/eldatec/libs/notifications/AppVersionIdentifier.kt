package com.eldatec.libs.notifications

/**
 * The game's version as its notifications carry it; a notification scheduled by another version
 * is not shown. Created by its no-argument constructor.
 */
interface AppVersionIdentifier {
    val appVersion: String?
}
