/*
 * Wraps a BPM reading with the epoch-millisecond time it was taken; toString prints only the
 * number, e.g. "72".
 */
package vet.inpulse.core.acquisition.modules

import kotlin.time.Clock

data class BeatsPerMinute(
    val value: Int,
    val beatEpochTime: Long
) {
    companion object {
        fun timeFromClock(clock: Clock, bpm: Int = 0): BeatsPerMinute {
            return BeatsPerMinute(bpm, clock.now().toEpochMilliseconds())
        }
    }

    override fun toString(): String {
        return "$value"
    }
}
