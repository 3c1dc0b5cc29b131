package vet.inpulse.app.beeper

import kotlin.time.Duration

/**
 * A [Beeper] has the simple job of playing a beep with a desired frequency and
 * duration. Release it with [release] once it is no longer needed.
 *
 * @see BeeperEngine gets a Beeper
 */
interface Beeper {
    /**
     * Play a beep with [frequency] and [duration].
     */
    fun beep(frequency: Double, duration: Duration)

    /**
     * When you are done, release this beeper.
     */
    fun release()
}
