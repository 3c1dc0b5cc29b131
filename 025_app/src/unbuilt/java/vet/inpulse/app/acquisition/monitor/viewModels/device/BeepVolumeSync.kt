package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.beeper.Beeper

/**
 * Syncs [beeper] volume to the monitoring audio settings.
 */
internal class BeepVolumeSync(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
    private val beeper: Beeper,
) {
    /**
     * Suspends for as long as audioConfig keeps emitting, pushing each volume to the beeper.
     */
    suspend fun run() {
        viewModel.preferences.audioConfig
            .collect(BeepVolumeCollector(beeper))
    }
}
