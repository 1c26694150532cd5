package com.beltatia.platform.services.purchases.google.verifier

/**
 * Shared by every attempt of one receipt verification: once one settles it, the others stop.
 */
class SyncData {
    @Volatile
    var finished: Boolean = false
}
