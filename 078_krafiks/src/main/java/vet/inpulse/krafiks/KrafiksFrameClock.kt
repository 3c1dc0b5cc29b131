/*
 * Compose frame clock that answers each frame request by launching on a new MainScope and calling
 * onFrame with the event loop's current time. The frameClock extension fetches this clock from a
 * coroutine context and throws when the context holds no clock or another kind.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.MonotonicFrameClock
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class KrafiksFrameClock(private val eventLoopDispatcher: EventLoopDispatcher) : MonotonicFrameClock {

    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
        suspendCancellableCoroutine { cc ->
            MainScope().launch {
                // Converts milliseconds to nanoseconds, so now = 16 gives 16,000,000.
                cc.resume(onFrame(eventLoopDispatcher.now.milliseconds.inWholeNanoseconds))
            }
        }

    companion object Key : CoroutineContext.Key<KrafiksFrameClock>
}

internal val CoroutineContext.frameClock: KrafiksFrameClock get() =
    (get(MonotonicFrameClock.Key) as? KrafiksFrameClock) ?: error(
        "A KrafiksFrameClock is not available in this CoroutineContext. " +
            "Callers should supply an appropriate MonotonicFrameClock using withContext."
    )
