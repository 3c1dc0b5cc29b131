/*
 * A Beeper that does no audio work itself: each call posts a Play or Release event tagged with its
 * handle onto the shared event queue.
 */
package vet.inpulse.app.beeper

import com.jsyn.unitgen.UnitSource
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow

internal class BeeperImpl<T : UnitSource>(
    val handle: Int,
    val eventQueue: MutableSharedFlow<BeeperEvent>,
    val oscillator: T
) : Beeper {
    override fun beep(frequency: Double, duration: Duration) {
        // The duration is truncated to whole milliseconds, so 1.5 ms becomes 1.
        eventQueue.tryEmit(BeeperEvent.Play(handle, frequency, duration.inWholeMilliseconds.toInt()))
    }

    override fun release() {
        eventQueue.tryEmit(BeeperEvent.Release(handle))
    }
}
