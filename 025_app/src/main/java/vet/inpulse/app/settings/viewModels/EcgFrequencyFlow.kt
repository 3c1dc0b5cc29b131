/*
 * Turns an audio settings flow into a flow of ECG beep frequencies, and each collect starts a new
 * collection of the source.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.BeepFrequency

internal class EcgFrequencyFlow(private val source: Flow<AudioSettingsData>) : Flow<BeepFrequency> {
    override suspend fun collect(collector: FlowCollector<BeepFrequency>) {
        source.collect(EcgFrequencyFlowCollector(collector))
    }
}
