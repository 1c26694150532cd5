/*
 * Schedules delayed retries of named operations with exponential back-off. Each operation name
 * keeps a retry count in operationRetryDict. retry reads that count to set the delay, and the
 * scheduled task increments it, so the delay doubles between calls until resetWaitTime sets it
 * back to zero.
 */
package com.beltatia.platform.services.purchases.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class RetryHelper(private val scheduledExecutor: ScheduledExecutorService) {

    companion object {
        private const val DEFAULT_RETRY_COUNT = 0
        private const val MAX_RETRY_WAIT_TIME_IN_SECONDS = 64

        const val REQUEST_PRODUCTS_OPERATION = "requestProductsData"
        const val QUERY_PURCHASES_OPERATION = "queryPastPurchases"
        const val CONSUME_PURCHASE_OPERATION = "consumePurchase"
        const val ACKNOWLEDGE_PURCHASE_OPERATION = "acknowledgePurchase"
    }

    private var operationRetryDict = mutableMapOf<String, Int>()

    fun retryInfinitely(operation: String, onRetry: () -> Unit) {
        // Passes onRetry as the max-retries callback too, so after the cap the operation keeps
        // retrying every 64 seconds.
        retry(operation, onRetry, onRetry)
    }

    fun retry(operation: String, onRetry: () -> Unit, onReachedMaxRetries: () -> Unit) {
        addOperationToDict(operation)
        // A count of 0 gives 1 second, a count of 5 gives 32 seconds and a count of 6 gives 64
        // seconds.
        val retryWaitTimeInSeconds = getRetryIntervalFromCount(operation)
        scheduledExecutor.schedule({
            // Once the wait reaches 64 seconds the count stops growing, so every later call also
            // waits 64 seconds and goes to onReachedMaxRetries.
            if (retryWaitTimeInSeconds < MAX_RETRY_WAIT_TIME_IN_SECONDS) {
                //Increment retryCount only while the wait time is below the maximum
                operationRetryDict[operation] = operationRetryDict[operation]!! + 1
                onRetry()
            } else {
                onReachedMaxRetries()
            }
        }, retryWaitTimeInSeconds.toLong(), TimeUnit.SECONDS)
    }

    private fun addOperationToDict(operation: String) {
        // Keeps an existing count, so repeated retry calls don't restart the back-off.
        if (operationRetryDict.containsKey(operation)) {
            return
        }
        operationRetryDict[operation] = DEFAULT_RETRY_COUNT
    }

    fun resetWaitTime(operation: String) {
        operationRetryDict[operation] = DEFAULT_RETRY_COUNT
    }

    /**
     * An unknown operation counts as zero, which gives a 1-second interval.
     */
    fun getCurrentRetryCount(operation: String) = operationRetryDict[operation] ?: 0

    fun getRetryIntervalFromCount(operation: String) =
        Math.pow(2.0, getCurrentRetryCount(operation).toDouble()).toInt()

}
