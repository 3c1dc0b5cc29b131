/*
 * Gathers unrelated helpers for coroutines, atomic flags, heart-rate conversion, timing logs and
 * Result checks, and none of them share state.
 */
package vet.inpulse.shared.utils

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.LoggerInterface
import kotlin.time.measureTimedValue

suspend inline fun <R> runCatchingOnDispatcher(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    crossinline block: suspend CoroutineScope.() -> R
): Result<R> =
    withContext(dispatcher) {
        try {
            Result.success(block())
        } catch (ex: Exception) {
            Result.failure(ex)
        }
    }

fun AtomicBoolean.swap(): Boolean {
    var boolean: Boolean
    // Retries until no other thread changed the value between the read and compareAndSet, then
    // returns the new value.
    do {
        boolean = value
    } while (!compareAndSet(expect = boolean, update = !boolean))
    return !boolean
}

/**
 * Treats the number as a beat interval in milliseconds, so 500 gives 120 bpm, and zero gives
 * Infinity.
 */
fun Number.toBpm() =
    (60_000F / toFloat())


inline fun <T> LoggerInterface.measureAndLogTime(
    logLevel: LogLevel = LogLevel.VERBOSE,
    logMessage: String? = null,
    op: () -> T
): T {
    val (result, duration) = measureTimedValue(op)
    log(logLevel) {
        "${logMessage ?: "Operation took "} $duration"
    }
    return result
}

fun Result<*>.isSuccessAndTrue(): Boolean {
    // True only for a success holding exactly true, so failures and any other value give false.
    return getOrNull() == true
}
