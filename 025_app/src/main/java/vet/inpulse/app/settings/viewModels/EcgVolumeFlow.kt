/*
 * Turns an audio settings flow into a flow of ECG volumes, and each collect re-collects the source
 * through an ECG volume collector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.Volume

internal class EcgVolumeFlow(private val source: Flow<AudioSettingsData>) : Flow<Volume> {
    override suspend fun collect(collector: FlowCollector<Volume>) {
        source.collect(EcgVolumeFlowCollector(collector))
    }
}
