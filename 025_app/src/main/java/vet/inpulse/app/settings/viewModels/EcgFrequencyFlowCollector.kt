/*
 * Forwards the ECG beep frequency from every incoming audio settings value to the wrapped
 * collector, without filtering or removing repeats.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.BeepFrequency

internal class EcgFrequencyFlowCollector(
    private val downstream: FlowCollector<BeepFrequency>
) : FlowCollector<AudioSettingsData> {
    override suspend fun emit(value: AudioSettingsData) {
        downstream.emit(value.ecg.frequency)
    }
}
