/*
 * Lists the two lifecycle states, foreground or background entry, a LifeCycleEvent carries.
 */
package com.brirarix.libs.ads.core.domain.events

enum class LifeCycleState {
    willEnterForeground,
    willEnterBackground
}
