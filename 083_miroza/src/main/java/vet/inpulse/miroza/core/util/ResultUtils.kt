package vet.inpulse.miroza.core.util

/**
 * Variant of [runCatching] for suspend functions.
 * Will return a [Result] containing the return value of the supplied lambda, or a [Result.failure] if an exception is thrown.
 */
suspend inline fun <T> suspendResultOf(block: suspend () -> T): Result<T> {
    // This also catches CancellationException, so cancellation comes back as a failure instead of
    // propagating.
    return try {
        Result.success(block())
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

/**
 * Variant of [runCatching].
 * Will return a [Result] containing the return value of the supplied lambda, or a [Result.failure] if an exception is thrown.
 */
inline fun <T> resultOf(block: () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
