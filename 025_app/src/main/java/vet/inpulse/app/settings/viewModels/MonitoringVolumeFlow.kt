/*
 * Turns an audio settings flow into a flow of monitoring volumes, and an exception thrown
 * downstream propagates out of the source's collect call.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.Volume

internal class MonitoringVolumeFlow(private val source: Flow<AudioSettingsData>) : Flow<Volume> {
    override suspend fun collect(collector: FlowCollector<Volume>) {
        source.collect(MonitoringVolumeFlowCollector(collector))
    }
}
