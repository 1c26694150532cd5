/*
 * Wraps the client listener notifier in a Completable, so it runs only on subscription and again
 * on each subscription.
 */
package com.brirarix.libs.ads.core.actions

import com.brirarix.libs.ads.core.delivery.NotifyToClientListeners

import io.reactivex.Completable

class InitializeEventListeners(
    private val notifyToClientListeners: NotifyToClientListeners
) {
    operator fun invoke(): Completable {
        return Completable.fromCallable {
            notifyToClientListeners.invoke()
        }
    }
}
