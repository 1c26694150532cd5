/*
 * Supplies a fixed SDK version string through the SDKVersionService interface.
 */
package com.brirarix.libs.ads.core.domain.analytics

class AndroidSDKVersionService : SDKVersionService {
    override fun get(): String {
        return "1.2.0"
    }
}
