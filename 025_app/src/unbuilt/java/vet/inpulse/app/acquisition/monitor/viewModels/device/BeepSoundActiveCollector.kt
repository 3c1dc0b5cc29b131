/*
 * Stops the beeper when the sound-active flag turns false; a true value leaves it untouched.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.beeper.Beeper

internal class BeepSoundActiveCollector(
    private val beeper: Beeper,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            beeper.stop()
        }
    }
}
