/*
 * Keeps one shared CompositeDisposable that subscriptions join through either add function, and
 * disposes them all together.
 */
package com.brirarix.libs.ads.core.utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

internal object RxUtils {

    private var disposables: CompositeDisposable = CompositeDisposable()

    fun Disposable.addToSubscriptions() {
        disposables.add(this)
    }

    @JvmName("addSubscription")
    fun addToSubscriptions(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun disposeEverything() {
        // clear disposes every subscription added so far.
        disposables.clear()
        disposables = CompositeDisposable()
    }
}
