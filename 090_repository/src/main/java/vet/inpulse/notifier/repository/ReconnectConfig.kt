package vet.inpulse.notifier.repository

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Reconnection configuration.
 *
 * Describes exponential backoff between [initialDelay] and [maxDelay], modulated by [factor] between waits.
 *
 * @property initialDelay delay before the first reconnection attempt
 * @property maxDelay maximum delay between attempts
 * @property factor multiplier applied to the delay after each attempt (must be > 1.0)
 * @property shouldRetry predicate - return false to stop retrying for specific exceptions (e.g. auth errors)
 */
data class ReconnectConfig(
    val initialDelay: Duration = 1.seconds,
    val maxDelay: Duration = 1.minutes,
    val factor: Double = 2.0,
    val shouldRetry: (Throwable) -> Boolean = { true },
) {
    init {
        // Zero or negative initial delay is rejected at construction, as is a max below it.
        require(initialDelay.isPositive()) { "initialDelay must be positive" }
        require(maxDelay >= initialDelay) { "maxDelay must be >= initialDelay" }
        // With factor above 1.0 each delay grows, e.g. 1s, 2s, 4s up to the 1 minute cap.
        require(factor > 1.0) { "factor must be > 1.0" }
    }
}
