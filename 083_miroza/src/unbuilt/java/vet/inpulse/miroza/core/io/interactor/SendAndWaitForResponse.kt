/*
 * Sends a message and waits for the first response that passes the predicate, splitting the total
 * timeout across the first try and each retry. A successful response has its latency added to
 * shared statistics under a lock, and a new snapshot is published. If every try times out, a
 * CancellationException is thrown instead.
 */
package vet.inpulse.miroza.core.io.interactor

import java.util.concurrent.CancellationException

import kotlin.time.TimeSource

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull

import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.Message

internal suspend fun Interactor.sendAndWaitForResponse(
    timeoutMillis: Long,
    retries: Long,
    message: Message,
    predicate: suspend (Message) -> Boolean
): Result<EpochMessage> {
    // Each of the retries + 1 attempts gets an equal slice, for example 3000 ms with 2 retries
    // gives 1000 ms per try.
    val internalTimeout = timeoutMillis / retries.plus(1)
    var currentTry = 0
    var response: EpochMessage? = null
    var sentTime = TimeSource.Monotonic.markNow()
    while (currentTry <= retries) {
        response = withTimeoutOrNull(internalTimeout) {
            // The mark is reset inside each attempt, so the latency counts only from the last
            // send.
            sentTime = TimeSource.Monotonic.markNow()
            sendAndFilter(message, predicate)
                .firstOrNull()
        }
        if (response != null) break
        currentTry++
        if (currentTry <= retries) {
            logger.t { "Retrying to send message $message" }
        }
    }
    if (response == null) {
        throw CancellationException(
            """Timed out waiting for response of $message. 
                            | Retried $currentTry times. 
                            | Total timeout: $timeoutMillis
                    """.trimMargin()
        )
    }
    // Microseconds divided by 1000 give milliseconds with a fraction.
    val latency = sentTime.elapsedNow().inWholeMicroseconds / 1_000.0
    logger.t { "latency: $latency" }

    synchronized(latencyLock) {
        latencyStatsCalculator.addData(latency)
    }
    val newStats = LatencyStatistics(latencyStatsCalculator.mean, latencyStatsCalculator.stdDev, latencyStatsCalculator.size)
    logger.v { "stats: $newStats" }
    _latencyStatistics.value = newStats

    return Result.success(response)
}
