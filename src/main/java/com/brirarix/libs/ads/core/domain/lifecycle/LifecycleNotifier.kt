/*
 * Relays Android lifecycle events from the observed owner to each listener in list order, and on
 * resume and pause also publishes a foreground or background domain event. Create, start, stop and
 * destroy reach only the listeners.
 */
package com.brirarix.libs.ads.core.domain.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.brirarix.libs.ads.core.domain.events.DomainEventNotifier
import com.brirarix.libs.ads.core.domain.events.LifeCycleEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleState

/**
 * Sends lifecycle events to [LifecycleListener] and [DomainEventNotifier]
 */
class LifecycleNotifier(
  private val listeners: List<LifecycleListener>,
  private val domainEventsNotifier: DomainEventNotifier
) : LifecycleObserver {

  @OnLifecycleEvent(value = Lifecycle.Event.ON_CREATE)
  fun onActivityCreate() {
    listeners.forEach { it.onActivityCreate() }
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
  fun onActivityStop() {
    listeners.forEach { it.onActivityStop() }
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
  fun onActivityStart() {
    listeners.forEach { it.onActivityStart() }
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
  fun onActivityResume() {
    // The domain event goes out before any listener runs, so domain subscribers see the foreground
    // state first.
    domainEventsNotifier.onNext(LifeCycleEvent(LifeCycleState.willEnterForeground))
    listeners.forEach { it.onActivityResume() }
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
  fun onActivityPause() {
    // The background event is published before listeners pause, mirroring the order used on
    // resume.
    domainEventsNotifier.onNext(LifeCycleEvent(LifeCycleState.willEnterBackground))
    listeners.forEach { it.onActivityPause() }
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
  fun onActivityDestroy() {
    listeners.forEach { it.onActivityDestroy() }
  }

}
