/*
 * Queue messages: an allocation request holding a continuation to resume with a Beeper, and
 * release or play commands addressed by handle.
 */
package vet.inpulse.app.beeper

import kotlin.coroutines.Continuation

internal sealed class BeeperEvent {
    data class Allocate(val continuation: Continuation<Beeper>) : BeeperEvent()
    data class Release(val handle: Int) : BeeperEvent()
    data class Play(val handle: Int, val freq: Double, val durationMs: Int) : BeeperEvent()
}
