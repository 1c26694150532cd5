/*
 * Wraps a lifecycle state so foreground and background changes travel as domain events.
 */
package com.brirarix.libs.ads.core.domain.events

data class LifeCycleEvent(val state: LifeCycleState) : DomainEvent
