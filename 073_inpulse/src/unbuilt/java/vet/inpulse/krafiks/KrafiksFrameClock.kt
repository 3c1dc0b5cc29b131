package vet.inpulse.krafiks

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A frame clock that uses the [dispatcher] as the frame ticker. All frames (coroutine resumptions
 * passed to [withFrameMillis]) will execute in the dispatcher as well.
 */
class KrafiksFrameClock(
    val dispatcher: EventLoopDispatcher
) : CoroutineContext.Element {
    /**
     * Reads the dispatcher's clock directly, so it matches the frame time later passed to
     * withFrameMillis callbacks.
     */
    val now: Long get() = dispatcher.now

    /**
     * Companion as key lets the clock be fetched from any coroutine context with
     * coroutineContext[KrafiksFrameClock].
     */
    companion object Key : CoroutineContext.Key<KrafiksFrameClock>

    override val key: CoroutineContext.Key<*> get() = KrafiksFrameClock

    suspend fun <R> withFrameMillis(onFrame: (frameTimeMillis: Long) -> R): R =
        suspendCoroutine { continuation ->
            dispatcher.dispatch(continuation.context, Runnable {
                // onFrame runs on the dispatcher when the task is run, and the time is read then,
                // not when the frame was requested.
                continuation.resume(onFrame(dispatcher.now))
            })
        }
}
