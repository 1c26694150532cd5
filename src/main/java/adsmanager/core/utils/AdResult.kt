/*
 * Models an ad operation's outcome as either a success carrying a value or a failure carrying an
 * AdError. map and flatMap transform only successes and pass a failure through unchanged, which
 * the Nothing type parameter allows without copying. onSuccess and onFailure run side effects and
 * return the same instance, so calls chain.
 */
package adsmanager.core.utils

import adsmanager.core.api.AdError

sealed class AdResult<out T> {
    data class Success<T>(val value: T) : AdResult<T>()
    data class Failure(val error: AdError) : AdResult<Nothing>()

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    fun getOrNull(): T? = when (this) {
        is Success -> value
        is Failure -> null
    }

    fun exceptionOrNull(): AdError? = when (this) {
        is Success -> null
        is Failure -> error
    }

    fun <R> map(transform: (T) -> R): AdResult<R> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }

    /**
     * Unlike map, the transform's own result is returned, so a failing step ends the chain.
     */
    fun <R> flatMap(transform: (T) -> AdResult<R>): AdResult<R> = when (this) {
        is Success -> transform(value)
        is Failure -> this
    }

    inline fun onSuccess(action: (value: T) -> Unit): AdResult<T> {
        if (this is Success) action(value)
        return this
    }

    inline fun onFailure(action: (error: AdError) -> Unit): AdResult<T> {
        if (this is Failure) action(error)
        return this
    }

    companion object {
        fun <T> success(value: T): AdResult<T> = Success(value)
        fun <T> failure(error: AdError): AdResult<T> = Failure(error)
    }
}
