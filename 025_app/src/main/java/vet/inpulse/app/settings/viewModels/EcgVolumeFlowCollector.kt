/*
 * Forwards the ECG volume of each audio settings value downstream, and the source waits while the
 * downstream emit is suspended.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.Volume

internal class EcgVolumeFlowCollector(
    private val downstream: FlowCollector<Volume>
) : FlowCollector<AudioSettingsData> {
    override suspend fun emit(value: AudioSettingsData) {
        downstream.emit(value.ecg.volume)
    }
}
