/*
 * Core event types: the EventBus that publishes DomainEvents, the notification model sent to
 * client listeners, and small enums that turn flags into tracking values.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

interface DomainEvent

interface DomainEventNotifier {
    fun onNext(event: DomainEvent)
}

/**
 * The SDK's event stream: every event published here reaches all current subscribers.
 */
class EventBus : DomainEventNotifier {
    /**
     * toSerialized lets several threads call onNext without breaking the stream's ordering rules;
     * as a PublishSubject it gives subscribers only events published after they subscribe.
     */
    private val subject = PublishSubject.create<DomainEvent>().toSerialized()

    override fun onNext(event: DomainEvent) = subject.onNext(event)

    fun asObservable(): Observable<DomainEvent> = subject
}

/**
 * An event that clients hear about through their listeners.
 */
interface Notificable : DomainEvent {
    fun toNotificationEvent(): NotificationEvent
}

data class NotificationEvent(val type: NotificationEventType, val params: NotificationEventParams)

data class NotificationEventParams(val adType: AdType, val placementName: String)

enum class NotificationEventType { ready, notReady, viewFail }

enum class WaterfallType(val isFallback: Boolean) {
    primary(false),
    fallback(true);

    /**
     * Fallback reports 1 and primary 0, the isFallbackWaterfall value sent in analytics.
     */
    fun toTrackingValue(): Int = if (isFallback) 1 else 0

    companion object {
        fun from(isFallback: Boolean) = if (isFallback) fallback else primary
    }
}

enum class ProviderType {
    classic, rtb;

    companion object {
        /**
         * Maps the bidding flag onto the enum: true gives rtb, false gives classic.
         */
        fun from(isRealTimeBidding: Boolean) = if (isRealTimeBidding) rtb else classic
    }
}

enum class ExchangeEndpoints { merge }
