package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.beeper.Beeper

/**
 * Stops [beeper] whenever the pulse beep sound is turned off.
 */
internal class BeepSoundActiveSync(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
    private val beeper: Beeper,
) {
    /**
     * Each false emission calls stop, even when the beeper is already silent.
     */
    suspend fun run() {
        viewModel.isPulseBeepSoundActive
            .collect(BeepSoundActiveCollector(beeper))
    }
}
