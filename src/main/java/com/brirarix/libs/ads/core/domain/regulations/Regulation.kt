/*
 * Names the three regulation flags that key stored consent statuses and provider notifications.
 */
package com.brirarix.libs.ads.core.domain.regulations

enum class Regulation {
    hasGDPRConsent,
    isUserCantGiveGDPRConsent,
    isApplicationChildDirected
}
