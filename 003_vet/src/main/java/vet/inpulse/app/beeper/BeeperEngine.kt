package vet.inpulse.app.beeper

import kotlinx.coroutines.CoroutineScope

/**
 * A [BeeperEngine] is your portal to an audio playback engine dedicated to playing simple [Beeper]s.
 */
interface BeeperEngine {

    /**
     * Starts the audio engine within [scope].
     */
    fun startEngine(scope: CoroutineScope)

    /**
     * Gets a dedicated [Beeper] for the caller. Release it when done.
     */
    suspend fun allocateBeeper(): Beeper?
}
