/*
 * Runs a suspending operation until it succeeds, bounding each attempt with a timeout and waiting
 * with exponential backoff between attempts. Once the attempt budget is spent, the last failure is
 * wrapped in ExecutionError.AllAttemptsFailed, while a shouldRetry veto rethrows the original
 * error unwrapped.
 */
package adsmanager.core.internal

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class ReliableExecutor {

    companion object {

        suspend fun <T> execute(
            name: String = "Config",
            maxAttempts: Int = Int.MAX_VALUE,
            maxDelayMs: Long = 30_000,
            attemptTimeoutMs: Long = 5_000,
            operation: suspend () -> T,
            shouldRetry: (Throwable, Int) -> Boolean
        ): T {
            var attempt = 0
            var lastError: Throwable? = null
            // Waits run 1s, 2s, 4s, 8s, 16s and then stay at maxDelayMs (30s by default), because
            // the value is doubled only after each wait.
            var delayMs = 1_000L

            while (true) {
                // Reached only when maxAttempts is zero or negative, since the last allowed
                // attempt throws from its catch block; lastError is then null, so the generic
                // exception is wrapped.
                if (attempt >= maxAttempts) {
                    throw ExecutionError.AllAttemptsFailed(
                        lastError ?: Exception("Unknown error")
                    )
                }

                try {
                    return withTimeout(attemptTimeoutMs) { operation() }
                } catch (e: TimeoutCancellationException) {
                    // Timeouts are retried without consulting shouldRetry and record the shared
                    // AttemptTimedOut object as the cause.
                    val error: Throwable = ExecutionError.AttemptTimedOut
                    lastError = error
                    if (attempt >= maxAttempts - 1) {
                        throw ExecutionError.AllAttemptsFailed(error)
                    }
                    attempt++
                    WildLogger.log("[$name] attempt failed; retrying attempt=$attempt retry_in_s=${"%.2f".format(delayMs / 1000.0)} reason=${error.message}", LogLevel.WARNING)
                    delay(delayMs)
                    // fall through to backoff
                } catch (e: Throwable) {
                    lastError = e
                    // With maxAttempts = 3, attempts 0, 1 and 2 run; a failure on attempt 2 is
                    // wrapped here before shouldRetry is ever asked.
                    if (attempt >= maxAttempts - 1) {
                        throw ExecutionError.AllAttemptsFailed(e)
                    }

                    if (!shouldRetry(e, attempt)) throw e

                    attempt++
                    WildLogger.log("[$name] attempt failed; retrying attempt=$attempt retry_in_s=${"%.2f".format(delayMs / 1000.0)} reason=${e.message}", LogLevel.WARNING)
                    delay(delayMs)
                }

                // Exponential backoff, capped at maxDelayMs
                delayMs = minOf((delayMs * 2.0).toLong(), maxDelayMs)
            }
        }
    }

    sealed class ExecutionError(message: String, cause: Throwable? = null) : Exception(message, cause) {
        class AllAttemptsFailed(val lastError: Throwable) :
            ExecutionError("All retry attempts failed. Last error: ${lastError.message}", lastError)
        object AttemptTimedOut : ExecutionError("The operation attempt timed out.")
    }
}
