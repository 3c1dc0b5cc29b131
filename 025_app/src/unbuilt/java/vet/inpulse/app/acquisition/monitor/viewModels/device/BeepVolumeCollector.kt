/*
 * Copies the monitoring oscAmplitude from each audio settings emission into the beeper volume, so
 * the latest settings value wins.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.beeper.Beeper
import vet.inpulse.app.shared.settings.data.AudioSettingsData

internal class BeepVolumeCollector(
    private val beeper: Beeper,
) : FlowCollector<AudioSettingsData> {
    override suspend fun emit(value: AudioSettingsData) {
        beeper.volume = value.monitoring.volume.oscAmplitude
    }
}
